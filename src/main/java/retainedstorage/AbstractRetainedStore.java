/*
 * Keeps retained messages in an ordered byte store keyed by topic. Each value is a 16-byte header
 * (retain time in milliseconds, expiry in seconds) followed by the codec's message bytes. Writes
 * go through encode. Reads go through decode, which rebuilds the message with the topic from the
 * key and the time and expiry from the header. Lookups by topic hit one key, while listing,
 * paging, trimming and expiring walk the store with forEach, whose callback keeps the walk going
 * by returning true and stops it by returning false. Expired entries stay stored until something
 * deletes them, but get, fetchAll, scan, forEach and collect skip them.
 */
package retainedstorage;

import chunk.ClientState2;
import codec.ListCodec;
import codec.MapCodec;
import codec2.ClientIdCodec;
import codec2.TelmeLinSerializer;
import com.esotericsoftware.kryo.io.Input;
import com.esotericsoftware.kryo.io.Output;
import com.hivemq.extension.sdk.api.annotations.NotNull;
import com.hivemq.extension.sdk.api.annotations.Nullable;
import filestore.ChangeQueue;
import matcher.MessageHolder;
import matcher.StringMatcher;
import message.RetainedMessage;
import payload.OrderedByteStore;
import publish.PublishMessage;
import publish.PublishMessageBuilder;
import retained2.EntryRecord;
import retained2.TelmeLin;
import retained3.RetainedStore;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The retained messages of this node over an {@link OrderedByteStore}, keyed by topic (UTF-8). A
 * value holds the time the message was retained (8 bytes), its expiry interval in seconds (8 bytes,
 * {@link PublishMessage#MESSAGE_EXPIRY_INTERVAL_NOT_SET} for none), then the message as the retained
 * message codec writes it.
 */
public abstract class AbstractRetainedStore implements RetainedStore, AutoCloseable {

    /**
     * RetainedStoreEngines passes this name and version to the persistence folder provider to pick
     * the folder both engines open, so changing either points the stores at a different folder.
     */
    public static final @NotNull String PERSISTENCE_NAME = RETAINED_MESSAGES;
    public static final @NotNull String PERSISTENCE_VERSION = "040000";

    /**
     * Shared with subclasses; the constructor keeps it as given and close closes it.
     */
    protected final @NotNull OrderedByteStore store;
    /**
     * Writes and reads only the message part of a value; encode and decode handle the timestamp
     * and expiry header around it.
     */
    private final @NotNull TelmeLinSerializer codec = new TelmeLinSerializer(new ListCodec(), new MapCodec(), new ClientIdCodec());

    protected AbstractRetainedStore(final @NotNull OrderedByteStore store) {
        this.store = store;
    }

    /** One stored entry. */
    private static final class Stored {
        final @NotNull String topic;
        /**
         * Milliseconds, compared with System.currentTimeMillis() in isExpiredAt.
         */
        final long timestamp;
        /**
         * Seconds; PublishMessage.MESSAGE_EXPIRY_INTERVAL_NOT_SET means no expiry.
         */
        final long expiry;
        final @NotNull TelmeLin message;

        Stored(final @NotNull String topic, final long timestamp, final long expiry, final @NotNull TelmeLin message) {
            this.topic = topic;
            this.timestamp = timestamp;
            this.expiry = expiry;
            this.message = message;
        }

        boolean isExpiredAt(final long time) {
            // Expired only once time is strictly past timestamp plus expiry seconds. With
            // timestamp 1000 and expiry 5, time 6000 is not expired and 6001 is. A negative expiry
            // or the marker never expires, and 0 expires as soon as time passes timestamp.
            return expiry != PublishMessage.MESSAGE_EXPIRY_INTERVAL_NOT_SET && expiry >= 0 && timestamp + expiry * 1000L < time;
        }

        @Nullable Long expiryInterval() {
            // Maps the no-expiry marker to null for getExpiry; any other value passes through
            // unchanged.
            return expiry == PublishMessage.MESSAGE_EXPIRY_INTERVAL_NOT_SET ? null : expiry;
        }
    }

    private static byte @NotNull [] key(final @NotNull String topic) {
        // UTF-8 bytes of the topic, so keys are ordered by these bytes and decode turns them back
        // with the same charset.
        return topic.getBytes(StandardCharsets.UTF_8);
    }

    private byte @NotNull [] encode(final @NotNull TelmeLin message, final long timestamp, final long expiry) {
        // Kryo buffer starting at 256 bytes with -1 as its maximum, so it grows to fit any message
        // instead of overflowing.
        final Output output = new Output(256, -1);
        output.writeLong(timestamp);
        output.writeLong(expiry);
        codec.writeRetained(message, output);
        // toBytes copies only the bytes written so far, not the whole buffer.
        return output.toBytes();
    }

    private @NotNull Stored decode(final byte @NotNull [] key, final byte @NotNull [] value) {
        final Input input = new Input(value);
        // Must read in the order encode wrote: timestamp, then expiry, then the message.
        final long timestamp = input.readLong();
        final long expiry = input.readLong();
        final TelmeLin read = codec.readRetained(input);
        final String topic = new String(key, StandardCharsets.UTF_8);
        // The message is rebuilt so that its topic, timestamp and expiry come from the key and
        // header rather than from the codec's copy. This is what makes a header rewritten by
        // store() visible on read.
        final TelmeLin message = new TelmeLin(topic, read.getQos(), read.getPayload(), timestamp, read.getContentType(),
                read.getResponseTopic(), read.getCorrelationData(), read.getUserProperties(), read.getPublisherId(), expiry, false);
        return new Stored(topic, timestamp, expiry, message);
    }

    private @Nullable Stored read(final @NotNull String topic) {
        final byte[] value = store.get(key(topic));
        // A missing key gives null rather than an exception.
        return value == null ? null : decode(key(topic), value);
    }

    private @NotNull List<Stored> readAll() {
        final List<Stored> all = new ArrayList<>();
        // List.add returns true, so the walk never stops early. Every entry, expired or not, lands
        // in the list, and the whole store is held in memory.
        store.forEach(null, (key, value) -> all.add(decode(key, value)));
        return all;
    }

    /** The first depth levels of the topic (all with depth < 1). */
    private static @NotNull String levels(final @NotNull String topic, final int depth) {
        // A depth below 1 returns the topic whole.
        if (depth < 1) {
            return topic;
        }
        int index = -1;
        // Each pass moves index to the next '/'. For "a/b/c" and depth 2 it finds 1, then 3, and
        // returns "a/b". With depth 3 the third search fails and the whole topic comes back.
        for (int i = 0; i < depth; i++) {
            index = topic.indexOf('/', index + 1);
            if (index < 0) {
                return topic;
            }
        }
        return topic.substring(0, index);
    }

    @Override
    public void clear() {
        store.clear();
    }

    @Override
    public long size() {
        // One-element array so the lambda can increment a count held outside it.
        final long[] count = {0};
        store.forEach(null, (key, value) -> {
            count[0]++;
            return true;
        });
        return count[0];
    }

    /** Removes the oldest messages until at most count remain. */
    @Override
    public synchronized void trim(final int count) {
        // All entries are read into memory before any delete, so the store isn't changed while
        // forEach walks it.
        final List<Stored> all = readAll();
        if (all.size() <= count) {
            return;
        }
        // Oldest first by retain time; List.sort is stable, so equal times keep the store's key
        // order.
        all.sort(Comparator.comparingLong(stored -> stored.timestamp));
        // Deletes the first size-minus-count entries. With 5 stored and count 2, the three oldest
        // go. A negative count is treated as 0 and removes them all.
        for (final Stored stored : all.subList(0, all.size() - Math.max(count, 0))) {
            store.delete(key(stored.topic));
        }
    }

    /** Sets the time the topic's message was retained and its expiry interval (seconds, below 0 for none). */
    @Override
    public synchronized void store(final @NotNull String topic, final long timestamp, final int count) {
        // The read and the rewrite run under this object's lock, which trim, delete and expire
        // share. A topic with no stored message stays absent rather than being created.
        final Stored stored = read(topic);
        if (stored != null) {
            // Keeps the stored message body and replaces only the header.
            store.put(key(topic), encode(stored.message, timestamp, count < 0 ? PublishMessage.MESSAGE_EXPIRY_INTERVAL_NOT_SET : count));
        }
    }

    @Override
    public @Nullable RetainedMessage get(final @NotNull String topic) {
        final Stored stored = read(topic);
        // An expired entry reads as absent even though its key stays until expire, trim or delete
        // removes it.
        return stored == null || stored.isExpiredAt(System.currentTimeMillis()) ? null : stored.message;
    }

    /** This store is not split into buckets: the bucket index is not needed to find the topic. */
    @Override
    public @Nullable RetainedMessage getLimited(final @NotNull String topic, final int offset) {
        return get(topic);
    }

    @Override
    public @Nullable Long getExpiry(final @NotNull String topic) {
        final Stored stored = read(topic);
        // Gives the stored interval in seconds without checking whether the message has already
        // expired; null for no message or no expiry.
        return stored == null ? null : stored.expiryInterval();
    }

    @Override
    public void put(final @NotNull RetainedMessage message, final @NotNull String topic, final long timestamp, final boolean shared, final int expiry) {
        // A RetainedMessage of another type is wrapped in a TelmeLin for the topic so the codec
        // can write it.
        final TelmeLin telmeLin = message instanceof TelmeLin ? (TelmeLin) message : new TelmeLin(topic, message, null);
        // Overwrites any message on the topic, and a negative expiry is stored as the no-expiry
        // marker. Unlike store, this write takes no lock.
        store.put(key(topic), encode(telmeLin, timestamp, expiry < 0 ? PublishMessage.MESSAGE_EXPIRY_INTERVAL_NOT_SET : expiry));
    }

    @Override
    public @NotNull Map<String, MessageHolder<RetainedMessage>> fetch(final @NotNull StringMatcher topicFilter, final int limit, final @NotNull ChangeQueue changes) {
        // Same cursor paging as fetchAll, with limit as the page size.
        return fetchAll(topicFilter, limit, changes, false);
    }

    /**
     * The next page of at most batchSize matching messages after the cursor's last key; moves the
     * cursor. Expired messages are left out.
     */
    @Override
    public @NotNull Map<String, MessageHolder<RetainedMessage>> fetchAll(final @NotNull StringMatcher topicFilter, final int batchSize,
                                                                          final @NotNull ChangeQueue changes, final boolean allowMeta) {
        final Map<String, MessageHolder<RetainedMessage>> page = new LinkedHashMap<>();
        // A finished cursor yields an empty page without touching the store.
        if (changes.getState() == ChangeQueue.CursorState.END) {
            return page;
        }
        final String lastKey = changes.getLastKey();
        final long now = System.currentTimeMillis();
        final boolean[] more = {false};
        // Resumes at the cursor's last key, or at the first key when there is none.
        store.forEach(lastKey == null ? null : key(lastKey), (key, value) -> {
            final String topic = new String(key, StandardCharsets.UTF_8);
            // The last key was already handed out on the previous page, so it is skipped here.
            if (topic.equals(lastKey)) {
                return true;
            }
            // Reaching a further key with a full page means more remain. The walk stops without
            // recording that key, so the next call starts just before it. With batchSize 2 and
            // keys a, b, c all matching, the first call returns a and b and stays in progress; the
            // second skips b, returns c and ends. A batchSize below 1 gives an empty page that
            // stays in progress whenever a further key exists.
            if (page.size() >= batchSize) {
                more[0] = true;
                return false;
            }
            final Stored stored = decode(key, value);
            // Expired and non-matching entries take no room in the page but still move the cursor.
            if (!stored.isExpiredAt(now) && topicFilter.match(topic)) {
                page.put(topic, new MessageHolder<>(stored.message, stored.timestamp));
            }
            // Recorded for every examined key, matching or not, so keys skipped on this page are
            // not scanned again.
            changes.setLastKey(topic);
            return true;
        });
        // END only when the walk ran out of keys, even if that last page is full.
        changes.setState(more[0] ? ChangeQueue.CursorState.INPROGRESS : ChangeQueue.CursorState.END);
        return page;
    }

    @Override
    public @NotNull Set<String> listTopics(final @NotNull String prefix, final @NotNull StringMatcher topicFilter, final int depth) {
        final Set<String> topics = new HashSet<>();
        // Starts at the prefix's key and stops at the first topic without the prefix, which relies
        // on keys coming in byte order from the start key on. An empty prefix walks every key.
        store.forEach(key(prefix), (key, value) -> {
            final String topic = new String(key, StandardCharsets.UTF_8);
            if (!topic.startsWith(prefix)) {
                return false;
            }
            if (topicFilter.match(topic)) {
                // Several topics can cut down to the same levels, and the set keeps one copy.
                // Expired messages are listed too.
                topics.add(levels(topic, depth));
            }
            return true;
        });
        return topics;
    }

    @Override
    public @NotNull Set<String> listTopicsBetween(final @NotNull StringMatcher prefix, final @NotNull StringMatcher topicFilter, final int depth) {
        final Set<String> topics = new HashSet<>();
        // Both filters are only matchers, not a key range, so every key is examined.
        store.forEach(null, (key, value) -> {
            final String topic = new String(key, StandardCharsets.UTF_8);
            if (prefix.match(topic) && topicFilter.match(topic)) {
                topics.add(levels(topic, depth));
            }
            return true;
        });
        return topics;
    }

    @Override
    public @NotNull Set<String> listExpired(final long timestamp, final int limit) {
        final Set<String> expired = new HashSet<>();
        store.forEach(null, (key, value) -> {
            // Stops once limit topics are gathered; a limit of 0 or less gives an empty set.
            if (expired.size() >= limit) {
                return false;
            }
            final Stored stored = decode(key, value);
            // Expiry is judged against the given timestamp, not the current time.
            if (stored.isExpiredAt(timestamp)) {
                expired.add(stored.topic);
            }
            return true;
        });
        return expired;
    }

    @Override
    public synchronized void delete(final @NotNull StringMatcher filter, final int marker) {
        // Matching keys are gathered first and deleted only after the walk ends, so the store
        // isn't changed while forEach iterates it.
        final List<byte[]> keys = new ArrayList<>();
        store.forEach(null, (key, value) -> {
            if (filter.match(new String(key, StandardCharsets.UTF_8))) {
                keys.add(key);
            }
            return true;
        });
        keys.forEach(store::delete);
    }

    @Override
    public synchronized void expire(final int batchSize) {
        // At most batchSize expired topics per call; any further expired topics are left for a
        // later call.
        for (final String topic : listExpired(System.currentTimeMillis(), batchSize)) {
            store.delete(key(topic));
        }
    }

    /**
     * A page of at most pageSize matching messages from startKey on; the chunk holds the key to
     * continue from (null at the end).
     */
    @Override
    public @NotNull ClientState2<Map<String, @NotNull RetainedMessage>> scan(final @NotNull StringMatcher topicFilter, final int batchSize,
                                                                              final @Nullable String startKey, final int pageSize) {
        final Map<String, RetainedMessage> page = new LinkedHashMap<>();
        final String[] next = {null};
        final long now = System.currentTimeMillis();
        // Unlike fetchAll, the start key itself is included, so a returned continuation key is the
        // first entry examined on the next page.
        store.forEach(startKey == null ? null : key(startKey), (key, value) -> {
            final String topic = new String(key, StandardCharsets.UTF_8);
            // Reaching a key with the page full makes that key the continuation; running out of
            // keys leaves it null.
            if (page.size() >= pageSize) {
                next[0] = topic;
                return false;
            }
            final Stored stored = decode(key, value);
            // Expired and non-matching entries take no room, so one page can cover more keys than
            // pageSize.
            if (!stored.isExpiredAt(now) && topicFilter.match(topic)) {
                page.put(topic, stored.message);
            }
            return true;
        });
        return new ClientState2<>(page, true, next[0], pageSize);
    }

    @Override
    public void forEach(final @NotNull Callback f) {
        final long now = System.currentTimeMillis();
        // All entries are read before any callback runs, so f sees them as they were when read and
        // may change the store without disturbing the walk.
        for (final Stored stored : readAll()) {
            if (stored.isExpiredAt(now)) {
                continue;
            }
            final TelmeLin message = stored.message;
            // The packet is rebuilt with retain set and the stored time and interval. The expiry
            // goes in as stored, so the no-expiry marker passes through unchanged.
            final PublishMessageBuilder.PacketBuilder builder = new PublishMessageBuilder.PacketBuilder()
                    .withTopic(stored.topic)
                    .withQos(message.getQos())
                    .withRetain(true)
                    .withPayload(message.getPayload())
                    .withTimestamp(stored.timestamp)
                    .withMessageExpiryInterval(stored.expiry)
                    .withPayloadFormatIndicator(message.getPublisherId())
                    .withContentType(message.getContentType())
                    .withResponseTopic(message.getResponseTopic())
                    .withCorrelationData(message.getCorrelationData())
                    .withUserProperties(message.getUserProperties());
            f.accept(stored.topic, builder.build());
        }
    }

    @Override
    public @NotNull Set<EntryRecord> collect(final @NotNull StringMatcher filter, final int limit) {
        final Set<EntryRecord> records = new HashSet<>();
        final long now = System.currentTimeMillis();
        store.forEach(null, (key, value) -> {
            // Stops once limit records exist; expired and non-matching entries don't count toward
            // it.
            if (records.size() >= limit) {
                return false;
            }
            final Stored stored = decode(key, value);
            if (!stored.isExpiredAt(now) && filter.match(stored.topic)) {
                // Built from the retain time, the payload length in bytes, the topic and the
                // stored expiry value.
                records.add(new EntryRecord(stored.timestamp, stored.message.getPayload().length, stored.topic, stored.expiry));
            }
            return true;
        });
        return records;
    }

    @Override
    public void close() {
        store.close();
    }
}
