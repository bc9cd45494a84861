/*
 * Keeps, for each bucket, a sorted index from expiry time in milliseconds to the queue entries
 * that expire then, so pollExpired can take every entry due by a given instant through one range
 * view. add inserts and counts without checking the limit, so canTrack is the only place the limit
 * is enforced. remove must get the same timestamp and time to live as add, because the key is
 * recomputed from them. One counter shared by all buckets holds the number of tracked entries, and
 * a metric gauge reads it.
 */
package clientqueue;

import com.codahale.metrics.Gauge;
import com.codahale.metrics.MetricRegistry;
import com.hivemq.extension.sdk.api.annotations.NotNull;
import config2.ConfigReader;
import qos.Qos;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.NavigableMap;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentSkipListMap;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Per queue bucket, the queued messages that expire, by expiry time, so that expired entries can
 * be taken out without scanning the queues. At most message-expiry.fast.cache.limit entries are
 * tracked; a message that does not fit is expired when it is read, as without fast expiry.
 */
public class MessageExpiryBuckets {

    /**
     * The maximum number of tracked entries across all buckets together, read once at
     * construction; it is not a per-bucket limit.
     */
    private final long limit;
    /**
     * Raised by add. Lowered by remove only when the entry was found, and by pollExpired by the
     * size of each list it takes.
     */
    private final @NotNull AtomicLong tracked = new AtomicLong();
    /**
     * Maps a bucket index to a skip-list map ordered by expiry time; each key holds every entry
     * expiring at that same millisecond.
     */
    private final @NotNull Map<Integer, NavigableMap<Long, List<BucketEntry>>> byBucket = new ConcurrentHashMap<>();

    public MessageExpiryBuckets(final @NotNull ConfigReader configReader, final @NotNull MetricRegistry metricRegistry) {
        this.limit = configReader.getLong("message-expiry.fast.cache.limit");
        final String gauge = "queue.fast-expiry.tracked";
        // MetricRegistry.register throws on a name that is already registered. A second instance
        // on the same registry therefore skips registration, and the gauge keeps reading the first
        // instance's counter.
        if (!metricRegistry.getGauges().containsKey(gauge)) {
            metricRegistry.register(gauge, (Gauge<Long>) tracked::get);
        }
    }

    /**
     * Expiry is the timestamp plus the time to live in milliseconds. It saturates to
     * Long.MAX_VALUE when the seconds-to-millis product overflows (dividing back no longer gives
     * the seconds) or when the sum would pass Long.MAX_VALUE. For example, timestamp 1000 and 5
     * seconds give 6000.
     */
    private static long expiryTime(final long timestamp, final long timeToLiveSeconds) {
        final long ttlMillis = timeToLiveSeconds * 1000L;
        return ttlMillis / 1000L != timeToLiveSeconds || Long.MAX_VALUE - timestamp < ttlMillis ? Long.MAX_VALUE : timestamp + ttlMillis;
    }

    private @NotNull NavigableMap<Long, List<BucketEntry>> bucket(final int bucket) {
        return byBucket.computeIfAbsent(bucket, b -> new ConcurrentSkipListMap<>());
    }

    /** Whether an entry of this message would be tracked: there is room and it can expire. */
    public boolean canTrack(final int bucket, final long timestamp, final long timeToLive) {
        // Room is judged by the counter shared by all buckets. An expiry that saturates to
        // Long.MAX_VALUE is refused however much room there is.
        return tracked.get() < limit && expiryTime(timestamp, timeToLive) != Long.MAX_VALUE;
    }

    public void add(final int bucket, final long timestamp, final long timeToLive, final @NotNull String queueId,
                    final boolean shared, final long index, final @NotNull String uniqueId, final @NotNull Qos qos) {
        final BucketEntry entry = new BucketEntry(queueId, shared, index, uniqueId, qos);
        // Entries with the same expiry time share one list, which is created here for the first
        // entry at that key.
        bucket(bucket).compute(expiryTime(timestamp, timeToLive), (time, entries) -> {
            final List<BucketEntry> list = entries != null ? entries : new ArrayList<>();
            list.add(entry);
            return list;
        });
        tracked.incrementAndGet();
    }

    public void remove(final int bucket, final long timestamp, final long timeToLive, final @NotNull String queueId,
                       final boolean shared, final long index, final @NotNull String uniqueId, final @NotNull Qos qos) {
        final BucketEntry entry = new BucketEntry(queueId, shared, index, uniqueId, qos);
        // Does nothing when no list exists at the key. Returning null for an emptied list removes
        // the key, so pollExpired never meets empty lists. The match uses BucketEntry.equals over
        // all five values.
        bucket(bucket).computeIfPresent(expiryTime(timestamp, timeToLive), (time, entries) -> {
            if (entries.remove(entry)) {
                tracked.decrementAndGet();
            }
            return entries.isEmpty() ? null : entries;
        });
    }

    /** Takes out and returns the entries of the bucket that expired by now. */
    public @NotNull List<BucketEntry> pollExpired(final int bucket, final long now) {
        final List<BucketEntry> expired = new ArrayList<>();
        // headMap with true includes the key equal to now, so an entry due at exactly now counts
        // as expired. With keys 5000 and 7000 and now 5000, only the 5000 list is taken. Removing
        // through the view's iterator removes from the bucket map itself.
        final Iterator<Map.Entry<Long, List<BucketEntry>>> iterator = bucket(bucket).headMap(now, true).entrySet().iterator();
        while (iterator.hasNext()) {
            final List<BucketEntry> entries = iterator.next().getValue();
            expired.addAll(entries);
            tracked.addAndGet(-entries.size());
            iterator.remove();
        }
        return expired;
    }

    /** Forgets the entries of the bucket that expired by now (a full pass over the queues expires them). */
    public void resetBucket(final int bucket, final long now) {
        // Does the same removal as pollExpired and drops the result.
        pollExpired(bucket, now);
    }

    /**
     * Locates one queued message by its queue, shared flag, index, unique id and QoS.
     */
    public static class BucketEntry {

        private final @NotNull String queueId;
        private final boolean shared;
        private final long index;
        private final @NotNull String uniqueId;
        private final @NotNull Qos qos;

        BucketEntry(final @NotNull String queueId, final boolean shared, final long index,
                    final @NotNull String uniqueId, final @NotNull Qos qos) {
            this.queueId = queueId;
            this.shared = shared;
            this.index = index;
            this.uniqueId = uniqueId;
            this.qos = qos;
        }

        public @NotNull String getQueueId() {
            return queueId;
        }

        public boolean isShared() {
            return shared;
        }

        public long getIndex() {
            return index;
        }

        public @NotNull String getUniqueId() {
            return uniqueId;
        }

        public @NotNull Qos getQoS() {
            return qos;
        }

        @Override
        public boolean equals(final Object o) {
            if (!(o instanceof BucketEntry)) {
                return false;
            }
            final BucketEntry that = (BucketEntry) o;
            return shared == that.shared && index == that.index && queueId.equals(that.queueId) &&
                    uniqueId.equals(that.uniqueId) && qos == that.qos;
        }

        @Override
        public int hashCode() {
            return Objects.hash(queueId, shared, index, uniqueId, qos);
        }
    }
}
