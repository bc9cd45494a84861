/*
 * Stores client events per time frame in a set of RocksDB bucket databases, and serves reads,
 * expiry, replication export and replica import over them. Each time frame entry groups events
 * under integer handles, and handle entries map those handles back to client ids per epoch and
 * client bucket, with new ids appended through the merge operator. addEvents and addReplicaData
 * both run advanceEpoch, then registerClientIds, then buildEpochValue, which builds a fresh entry
 * or merges with the stored one; the handle merge and the entry put are then written together. One
 * in-memory BucketState per bucket holds the current epoch's id-to-handle cache, the epoch bounds
 * and the expiry queue. recoverState rebuilds that state from stored keys, and deleteExpired trims
 * both old time frames and finished epochs.
 */
package app.clientevents;

import com.codahale.metrics.Counter;
import com.codahale.metrics.Gauge;
import com.codahale.metrics.MetricRegistry;
import com.google.common.annotations.VisibleForTesting;
import com.hivemq.extension.sdk.api.annotations.NotNull;
import com.hivemq.extension.sdk.api.annotations.Nullable;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Queue;

import javax.annotation.PostConstruct;
import javax.inject.Inject;
import javax.inject.Singleton;

import org.rocksdb.Options;
import org.rocksdb.RocksDB;
import org.rocksdb.RocksDBException;
import org.rocksdb.RocksIterator;
import org.rocksdb.Statistics;
import org.rocksdb.StringAppendOperator;
import org.rocksdb.WriteBatch;
import org.rocksdb.WriteOptions;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import app.metrics2.MetricNames;
import app.persistence.AbstractRocksPersistence;
import core.PersistenceContext;
import app.runtime.ByteCodec;
import app.runtime.PersistenceFolderProvider;
import config2.ConfigContext;
import config2.ConfigReader;
import matcher.StringMatcher;

/**
 * The client events persistence, split into buckets.
 * <p>
 * Two kinds of entries are stored. Handle entries map the handles of one epoch and client bucket
 * to client ids; new client ids are appended to them with the merge operator. Time frame entries
 * hold the events of one time frame and client bucket: a header of {@link #HEADER_LENGTH} bytes
 * (type byte, epoch, event count and handle count), the sorted handles, the payload offset of
 * each handle and the serialized events of all handles.
 * <p>
 * Within one epoch each client id gets a handle only once. A new epoch is started when adding
 * client ids would exceed {@link #maxHandlesPerEpoch}.
 */
@Singleton
public class ClientEventPersistence extends AbstractRocksPersistence {

    private static final @NotNull Logger LOG = LoggerFactory.getLogger(ClientEventPersistence.class);

    /**
     * The length of the header of a time frame entry: the type byte, the epoch int, the number of
     * events int and the number of handles int.
     */
    private static final int HEADER_LENGTH = 13;

    /**
     * The type byte written at the start of every time frame entry.
     */
    private static final byte VERSION_BYTE = 0;

    /**
     * The client id used in place of client ids which could not be resolved.
     */
    private static final @NotNull String UNKNOWN_CLIENT_ID = "\0unknown";

    /**
     * The name of the client events persistence.
     */
    public static final @NotNull String CLIENT_EVENTS_NAME = "client_events";

    /**
     * The version tag of the client events persistence.
     */
    public static final @NotNull String VERSION_TAG = "040000_R";

    /**
     * One state per database: code always indexes buckets and databases with the same bucketIndex.
     * Field initializers run after the super constructor returns, so getBucketCount() is called
     * once that constructor has finished.
     */
    private final @NotNull BucketState @NotNull [] buckets = new BucketState[getBucketCount()];

    /**
     * The number of stored events.
     */
    private final @NotNull Counter clientIdCounter;

    /**
     * The number of stored time frame entries; A time frame has a duration which depends on the
     * config property {@code client-events.time-frame-duration-bits}.
     */
    private final @NotNull Counter timeFrameCounter;

    /**
     * The number of stored epochs.
     */
    private final @NotNull Counter epochCounter;

    /**
     * How long client events are kept.
     */
    private final long timeOffsetMillis;

    /**
     * Length of one time frame, 1 << client-events.time-frame-duration-bits. fetchEvents steps by
     * it, and timeFrameOffset wraps negative offsets by it. Example: 10 bits give 1024.
     */
    final int timeFrameDuration;

    /**
     * timeFrameDuration - 1, so ANDing a time with it keeps the time's position within a frame, 0
     * to 1023 for 10 bits.
     */
    private final int timeFrameMask;
    /**
     * (1 << bucketBits) - 1. bucketIndex takes the low bits of a client bucket index with it.
     */
    private final int bucketMask;
    /**
     * Shift of each bucket's frame grid: bucket b's frames start at b * bucketTimeStride past a
     * multiple of timeFrameDuration. With 10 duration bits and 2 bucket bits it is 1 << 8 = 256,
     * so bucket 1's frames start at 256, 1280, 2304 and so on.
     */
    final int bucketTimeStride;

    /**
     * The maximum number of handles in one epoch of a bucket. If adding client ids would exceed it,
     * a new epoch is started.
     */
    private final int maxHandlesPerEpoch;

    /**
     * Byte budget for one fetchEvents call. Each returned time frame counts its event bytes plus
     * 8.
     */
    private final int maxGetBytes;

    /**
     * Byte budget for one collectReplicationBatch call, counting both handle entries and time
     * frame entries. The entry that reaches the budget is still included.
     */
    private final int maxReplicateBytes;

    /**
     * Reads the config once per value. The bucket count passed to the super constructor is 1 <<
     * computeBucketBits, the same bit count later used for bucketMask, bucketTimeStride and
     * maxHandlesPerEpoch, so the frame grid and the handle limit match the database count.
     */
    @Inject
    public ClientEventPersistence(@NotNull ConfigContext configContext,
            @NotNull PersistenceFolderProvider persistenceFolderProvider,
            @NotNull PersistenceContext persistenceContext, @NotNull MetricRegistry registry) {
        super(persistenceFolderProvider, persistenceContext, registry, configContext.getConfigReader(),
                1 << computeBucketBits(configContext.getConfigReader()),
                configContext.getConfigReader()
                        .getInt("client-events.persistence.memtable.size-portion"),
                configContext.getConfigReader()
                        .getInt("client-events.persistence.block-cache.size-portion"),
                configContext.getConfigReader().getInt("client-events.persistence.block-size"), true);
        // Every bucket starts with an empty state at epoch 0; recoverState sets the stored epochs.
        for (int i = 0; i < buckets.length; i++) {
            buckets[i] = new BucketState();
        }
        clientIdCounter = registry.counter(MetricNames.CLIENT_EVENTS_COUNT.metricName());
        timeFrameCounter = registry.counter(MetricNames.CLIENT_EVENTS_TIME_FRAME_COUNT.metricName());
        // Sums the cached client ids over all buckets each time the gauge is read. It reflects
        // only the current epochs, because advanceEpoch clears a bucket's cache when its epoch
        // ends.
        registry.register(MetricNames.CLIENT_EVENTS_CACHED_CLIENT_IDS.metricName(), (Gauge<Integer>) () -> {
            int i = 0;
            for (@NotNull BucketState bucketState : buckets) {
                i += bucketState.clientIds.size();
            }
            return i;
        });
        epochCounter = registry.counter(MetricNames.CLIENT_EVENTS_EPOCH_COUNT.metricName());
        timeOffsetMillis = configContext.getClientEventsConfig().getRetentionMillis();
        ConfigReader configReader = configContext.getConfigReader();
        int timeFrameDurationBits = configReader.getInt("client-events.time-frame-duration-bits");
        timeFrameDuration = 1 << timeFrameDurationBits;
        timeFrameMask = timeFrameDuration - 1;
        int bucketBits = computeBucketBits(configReader);
        bucketMask = (1 << bucketBits) - 1;
        // With 10 duration bits and 2 bucket bits the stride is 256, spreading the four buckets'
        // frame starts evenly across one 1024 frame. The shift count is non-negative only when
        // timeFrameDurationBits is at least bucketBits.
        bucketTimeStride = 1 << (timeFrameDurationBits - bucketBits);
        int maxHandleBits = configReader.getInt("client-events.max-handle-bits");
        // Splits the handle budget over the buckets. Example: 20 max-handle bits and 2 bucket bits
        // give 1 << 18 = 262144 handles per epoch per bucket.
        maxHandlesPerEpoch = 1 << (maxHandleBits - bucketBits);
        maxGetBytes = configReader.getInt("client-events.get.max-bytes");
        maxReplicateBytes = configReader.getInt("client-events.replicate.max-bytes");
    }

    /**
     * Caps the configured bucket bits at floor(log2(persistence.bucket.count)). Example: a count
     * of 12 has 28 leading zeros, so the cap is 31 - 28 = 3; configured 5 becomes 3, and
     * configured 2 stays 2. The constructor calls it twice with the same reader, once for the
     * super call and once for the masks.
     */
    private static int computeBucketBits(@NotNull ConfigReader configReader) {
        int totalBucketCount = configReader.getInt("persistence.bucket.count");
        int maxTotalBucketBits = 31 - Integer.numberOfLeadingZeros(totalBucketCount);
        return Math.min(
                configReader.getInt("client-events.persistence.bucket-bits"),
                maxTotalBucketBits);
    }

    @Override
    protected @NotNull String getName() {
        return CLIENT_EVENTS_NAME;
    }

    @Override
    protected @NotNull String getVersionTag() {
        return VERSION_TAG;
    }

    /**
     * Options for each bucket database. StringAppendOperator with an empty delimiter makes a merge
     * concatenate bytes, so the handle records appended by mergeClientIds stay back to back, in
     * the layout that findHandle, getClientIds and decodeClientIds read.
     */
    @Override
    protected @NotNull Options createOptions() {
        return new Options().setCreateIfMissing(true)
                .setStatistics(new Statistics())
                .setMergeOperator(new StringAppendOperator(""));
    }

    @Override
    protected @NotNull Logger getLogger() {
        return LOG;
    }

    /**
     * Runs after injection; the work is done in the super class.
     */
    @Override
    @PostConstruct
    protected void initialize() {
        super.initialize();
    }

    /**
     * Rebuilds each bucket's BucketState from its database. Epoch bounds come from the first and
     * last handle keys, latestTimeFrame comes from the clock, and the expiration queue gets one
     * entry per stored finished epoch; an expiry pass follows.
     */
    @Override
    protected void recoverState() {
        long time = System.currentTimeMillis();
        for (int bucketIndex = 0; bucketIndex < databases.length; bucketIndex++) {
            @NotNull RocksDB instance = databases[bucketIndex];
            @NotNull BucketState bucketState = buckets[bucketIndex];
            try (@NotNull RocksIterator iterator = instance.newIterator()) {
                // Seeks the smallest handle key. Only a key whose first byte is 1 is taken as a
                // handle key, so a bucket with no such key keeps both epochs at 0.
                iterator.seek(EventKeys.createBucketKey(0, 0));
                if (iterator.isValid()) {
                    byte[] serializedOldestHandleKey = iterator.key();
                    if (serializedOldestHandleKey[0] == 1) {
                        bucketState.oldestEpoch = EventKeys.readKeyInt(serializedOldestHandleKey);
                        // Seeks the largest handle key to find the newest stored epoch.
                        iterator.seekForPrev(
                                EventKeys.createBucketKey(Integer.MAX_VALUE, Integer.MAX_VALUE));
                        assert iterator.isValid() : "serializedOldestHandleKey exists";
                        byte[] serializedLatestHandleKey = iterator.key();
                        assert serializedLatestHandleKey[0] ==
                                1 : "serializedOldestHandleKey exists";
                        // The client id cache is empty after a restart, so a new epoch one past
                        // the newest stored one is started rather than reusing that epoch's
                        // handles. Example: stored epochs 3 to 7 give oldestEpoch 3 and epoch 8,
                        // and the epoch counter goes up by 5.
                        bucketState.epoch = EventKeys.readKeyInt(serializedLatestHandleKey) + 1;
                        epochCounter.inc(bucketState.epoch - bucketState.oldestEpoch);
                    }
                }
            }
            // Aligns now down to this bucket's frame grid. With duration 1024, stride 256 and
            // bucket 1, time 5000 has offset (5000 & 1023) - 256 = 904 - 256 = 648, so
            // latestTimeFrame is 4352.
            long timeOffset = timeFrameOffset(time, bucketIndex);
            long latestTimeFrame = time - timeOffset;
            bucketState.latestTimeFrame = latestTimeFrame;
            // Each stored finished epoch gets the current frame as its end frame, so none of them
            // expires until a full retention period after startup. The queue length then matches
            // epoch - oldestEpoch, as deleteExpired expects.
            for (int epoch = bucketState.oldestEpoch; epoch < bucketState.epoch; epoch++) {
                bucketState.expirationQueue.offer(latestTimeFrame);
            }
            // Removes time frames that were already past retention at startup.
            deleteExpired(bucketIndex, time);
        }
    }

    /**
     * Adds the client events of one time frame.
     *
     * @param bucketIndex     the bucket index
     * @param clientBucketIndex the client bucket index this node handles in bucket {@code bucketIndex}
     * @param timeFrameStart    the time frame start of all {@code clientIds}
     * @param clientIds         the client ids which are referenced in the offsets array
     * @param offsets           the offset of the serialized client events of each client id in
     *                          {@code payload}
     * @param payload           the serialized client events of all {@code clientIds} to add
     * @param eventsCount       the number of events in {@code payload}
     */
    void addEvents(
            int bucketIndex, int clientBucketIndex, long timeFrameStart,
            @NotNull String @NotNull [] clientIds, int @NotNull [] offsets, byte @NotNull [] payload,
            int eventsCount) {
        // Callers must pass a client bucket that maps to this bucket and a frame start on the
        // bucket's grid. These conditions are checked only when assertions are enabled.
        assert bucketIndex == bucketIndex(
                clientBucketIndex) : "bucketIndex must be derived from clientBucketIndex";
        assert timeFrameOffset(timeFrameStart,
                bucketIndex) == 0 : "timeFrameStart must be correctly aligned";
        assert clientIds.length == offsets.length : "each client id must have exactly one offset";

        @NotNull RocksDB instance = databases[bucketIndex];
        @NotNull BucketState bucketState = buckets[bucketIndex];
        // Must run before registerClientIds. If the handle limit could be passed, the cache is
        // cleared first, so the new handles start at 0 in the next epoch.
        advanceEpoch(bucketState, clientIds, timeFrameStart);
        // First, look in cache if client IDs are already known.
        @NotNull LinkedList<@NotNull String> newClientIds = new LinkedList<>();
        // Assigns handles to unknown ids and fills newClientIds in the same order the handles were
        // assigned.
        long[] serializedHandleIndexes = registerClientIds(bucketState, clientIds, newClientIds);
        byte[] serializedKey = EventKeys.createTimeKey(timeFrameStart, clientBucketIndex);
        // Reads the stored entry for this frame and client bucket, if any, and returns the bytes
        // to store. A null result means the read failed and was logged, and nothing is written.
        byte[] mergedEvents = buildEpochValue(
                clientBucketIndex, timeFrameStart, clientIds, offsets, payload, eventsCount, instance,
                bucketState, newClientIds, serializedHandleIndexes,
                serializedKey);
        if (mergedEvents == null) {
            return;
        }
        try {
            // With no new handles a plain put is enough. Otherwise the handle merge and the entry
            // are written in one batch, so the entry is never stored without the names of its new
            // handles.
            if (newClientIds.size() == 0) {
                instance.put(serializedKey, mergedEvents);
            } else {
                try (@NotNull WriteBatch batch = new WriteBatch();
                     @NotNull WriteOptions writeOptions = new WriteOptions()) {
                    // New handles were assigned consecutively and end at handleCount - 1, so the
                    // first one is handleCount minus their number. Example: handleCount was 5,
                    // three new ids take handles 5, 6 and 7, handleCount becomes 8, and the merge
                    // starts at 8 - 3 = 5.
                    mergeClientIds(
                            bucketState.epoch, clientBucketIndex,
                            bucketState.handleCount - newClientIds.size(), newClientIds, batch);
                    batch.put(serializedKey, mergedEvents);
                    instance.write(writeOptions, batch);
                }
            }
        } catch (RocksDBException e) {
            // Failure is logged, not thrown, so the caller is not told that the events were
            // dropped.
            LOG.error(
                    "Error while adding client events for clients {} and time frame {}. You will not be able to retrieve these events.",
                    Arrays.toString(clientIds), timeFrameStart);
            LOG.debug("Original exception ", e);
        }
    }

    /**
     * Moves latestTimeFrame forward only, and starts a new epoch when the handle budget could be
     * passed. The check counts every passed id, known or not, so it is an upper bound: with
     * maxHandlesPerEpoch 8, handleCount 6 and 3 ids, 9 > 8 starts a new epoch even if two of the
     * ids already have handles. The finished epoch's end frame is queued for deleteExpired, and
     * the cache is emptied so all ids get fresh handles from 0.
     */
    private void advanceEpoch(@NotNull BucketState bucketState, @NotNull String @NotNull [] clientIds,
            long timeFrameStart) {
        if (timeFrameStart > bucketState.latestTimeFrame) {
            bucketState.latestTimeFrame = timeFrameStart;
        }
        if (bucketState.handleCount + clientIds.length > maxHandlesPerEpoch) {
            bucketState.clientIds.clear();
            bucketState.handleCount = 0;
            bucketState.epoch++;
            bucketState.expirationQueue.offer(bucketState.latestTimeFrame);
            epochCounter.inc();
        }
    }

    /**
     * Returns, for each passed id, its handle packed with the id's position in clientIds, then
     * sorted. Sorting orders the pairs by handle, which buildNewEpoch, mergeEpoch, getClientIds
     * and the binary search in fetchEvents depend on, while the low int still points back into
     * offsets. Example: ids A and B, with A cached as 4 and B new at handleCount 7, give pairs
     * (4,0) and (7,1), handleCount 8 and newClientIds [B].
     */
    private long @NotNull [] registerClientIds(@NotNull BucketState bucketState,
            @NotNull String @NotNull [] clientIds, @NotNull LinkedList<@NotNull String> newClientIds) {
        long[] serializedHandleIndexes = new long[clientIds.length];
        for (int i = 0; i < clientIds.length; i++) {
            @NotNull String clientId = clientIds[i];
            Integer handle = bucketState.clientIds.get(clientId);
            if (handle == null) {
                handle = bucketState.handleCount++;
                bucketState.clientIds.put(clientId, handle);
                newClientIds.add(clientId);
            }
            serializedHandleIndexes[i] = EventKeys.packIntPair(handle, i);
        }
        Arrays.sort(serializedHandleIndexes);
        return serializedHandleIndexes;
    }

    /**
     * Builds a fresh entry when nothing is stored under serializedKey, and otherwise merges with
     * the stored entry. A failed read returns null after logging.
     */
    private byte @Nullable [] buildEpochValue(
            int clientBucketIndex, long timeFrameStart,
            @NotNull String @NotNull [] clientIds, int @NotNull [] offsets, byte @NotNull [] payload,
            int eventsCount, @NotNull RocksDB instance, @NotNull BucketState bucketState,
            @NotNull LinkedList<String> newClientIds, long @NotNull [] serializedHandleIndexes,
            byte @NotNull [] serializedKey) {
        byte[] mergedEvents;
        try {
            byte[] mergedHandleEventEntry = instance.get(serializedKey);
            if (mergedHandleEventEntry == null) {
                mergedEvents =
                        buildNewEpoch(bucketState, serializedHandleIndexes, offsets, payload,
                                eventsCount);
            } else {
                mergedEvents = mergeEpoch(
                        instance, bucketState, clientBucketIndex, serializedHandleIndexes, offsets,
                        payload, eventsCount, mergedHandleEventEntry, newClientIds);
            }
        } catch (RocksDBException e) {
            LOG.error(
                    "Error while adding client events for clients {} and time frame {} while getting old events. You will not be able to retrieve these events.",
                    Arrays.toString(clientIds), timeFrameStart);
            LOG.debug("Original exception ", e);
            return null;
        }
        return mergedEvents;
    }

    /**
     * Lays out the header, handles, offsets and payload in one pass over the sorted pairs,
     * reordering each client's event bytes into handle order. Example: 2 handles and 30 payload
     * bytes put the handles at 13, the offsets at 21 and the payload from 29, for 59 bytes in all.
     * Offsets are relative to the payload start, so the first is 0. Counts eventsCount events and
     * one new time frame.
     */
    private byte @NotNull [] buildNewEpoch(
            @NotNull BucketState bucketState, long @NotNull [] serializedHandleIndexes,
            int @NotNull [] offsets, byte @NotNull [] payload, int eventsCount) {
        int handlesLength = 4 * serializedHandleIndexes.length;
        int offsetSizeIndex = HEADER_LENGTH + handlesLength;
        int payloadStartIndex = offsetSizeIndex + handlesLength;
        byte[] mergedEvents = new byte[payloadStartIndex + payload.length];
        EventKeys.writeType(VERSION_BYTE, mergedEvents);
        // writeBucketIndex stores the epoch in the header; mergeEpoch and fetchEvents read it back
        // with readBucketIndex.
        EventKeys.writeBucketIndex(bucketState.epoch, mergedEvents);
        EventKeys.writeCount(eventsCount, mergedEvents);
        clientIdCounter.inc(eventsCount);
        timeFrameCounter.inc();
        EventKeys.writeTailInt(serializedHandleIndexes.length, mergedEvents);
        int serializedHandleIndex = HEADER_LENGTH;
        int mergedOffsetSizeIndex = offsetSizeIndex;
        int mergedPayloadIndex = 0;
        for (long serializedHandleIndex2 : serializedHandleIndexes) {
            ByteCodec.writeInt(EventKeys.highInt(serializedHandleIndex2), mergedEvents, serializedHandleIndex);
            serializedHandleIndex += 4;
            ByteCodec.writeInt(mergedPayloadIndex, mergedEvents, mergedOffsetSizeIndex);
            mergedOffsetSizeIndex += 4;
            int offsetIndex = EventKeys.lowInt(serializedHandleIndex2);
            int offset = offsets[offsetIndex];
            // A client's slice ends where the next input offset starts, or at the payload end for
            // the last client, so the offsets must ascend in input order.
            int eventSize = nextOffset(offsets, offsetIndex, payload.length) - offset;
            System.arraycopy(payload, offset, mergedEvents, payloadStartIndex + mergedPayloadIndex,
                    eventSize);
            mergedPayloadIndex += eventSize;
        }
        return mergedEvents;
    }

    /**
     * Returns the end of slice index: the next offset, or payloadLength for the last slice.
     * Example: offsets [0, 10, 25] with length 40 make slice 1 run from 10 to 25 and slice 2 from
     * 25 to 40.
     */
    private int nextOffset(int @NotNull [] offsets, int index, int payloadLength) {
        int next = index + 1;
        return next == offsets.length ? payloadLength : offsets[next];
    }

    /**
     * Merges a new batch into the stored entry for the same frame and client bucket. Both handle
     * lists are sorted, so one pass takes the smaller handle at each step. A handle on both sides
     * gets both event runs interleaved, and a handle on one side only is copied whole. Old handles
     * from an earlier epoch are first re-registered in the current epoch, so the result uses
     * current handles and the current epoch in its header.
     */
    private byte @NotNull [] mergeEpoch(
            @NotNull RocksDB instance, @NotNull BucketState bucketState, int clientBucketIndex,
            long @NotNull [] serializedHandleIndexes, int @NotNull [] offsets, byte @NotNull [] payload,
            int eventsCount, byte @NotNull [] mergedHandleEventEntry,
            @NotNull LinkedList<String> newClientIds) {
        byte[] mergedEvents;
        // Reads the header: the epoch, the event count and, from the tail int, the handle count.
        int oldEpoch = EventKeys.readBucketIndex(mergedHandleEventEntry);
        int oldEventsCount = EventKeys.readCount(mergedHandleEventEntry);
        int oldHandlesLength = EventKeys.readTailInt(mergedHandleEventEntry);
        int handleDescriptionPairsIndex = HEADER_LENGTH;
        long[] oldSerializedHandleIndexes = new long[oldHandlesLength];
        // Pairs each stored handle with its position, so the matching old offset can still be
        // found after the pairs are re-sorted.
        for (int oldIndexesIndex = 0; oldIndexesIndex < oldHandlesLength; oldIndexesIndex++) {
            oldSerializedHandleIndexes[oldIndexesIndex] = EventKeys.packIntPair(
                    ByteCodec.readInt(mergedHandleEventEntry, handleDescriptionPairsIndex),
                    oldIndexesIndex);
            handleDescriptionPairsIndex += 4;
        }
        int[] oldOffsets = new int[oldHandlesLength];
        // The old offsets follow the handles directly and are relative to the old payload start.
        EventKeys.readIntArray(oldOffsets, mergedHandleEventEntry, handleDescriptionPairsIndex);

        if (oldEpoch != bucketState.epoch) { // Resolve old client IDs against the current epoch.
            // getClientIds returns names in the same order as the pairs it is given, so the low
            // ints of the re-registered pairs still index oldOffsets. Names it cannot find become
            // UNKNOWN_CLIENT_ID, which then gets a handle too.
            oldSerializedHandleIndexes = registerClientIds(
                    bucketState, getClientIds(
                            instance, oldEpoch, clientBucketIndex, oldSerializedHandleIndexes),
                    newClientIds);
        }
        // The old payload starts after the 13 header bytes and 8 bytes per handle: 4 for the
        // handle and 4 for its offset.
        int oldPayloadIndex = HEADER_LENGTH + oldHandlesLength * 8;
        int oldPayloadLength = mergedHandleEventEntry.length - oldPayloadIndex;
        // The exact number of distinct handles in the union, so the handle and offset sections are
        // sized exactly; only the payload part may be reserved too long.
        int mergedOffsetLength = countMergedEntries(serializedHandleIndexes, oldSerializedHandleIndexes);
        int mergedHandlesLength = 4 * mergedOffsetLength;
        int mergedPayloadOffsetIndex = HEADER_LENGTH + mergedHandlesLength;
        int mergedPayloadIndex = mergedPayloadOffsetIndex + mergedHandlesLength;
        // Upper bound that assumes no event is dropped as a duplicate; trimmed at the end.
        byte[] merged = new byte[mergedPayloadIndex + oldPayloadLength + payload.length];
        EventKeys.writeType(VERSION_BYTE, merged);
        EventKeys.writeBucketIndex(bucketState.epoch, merged);
        // The event count is written after the loop, once duplicates have been taken out of
        // eventsCount.
        EventKeys.writeTailInt(mergedOffsetLength, merged);
        int mergedDescriptionIndex = HEADER_LENGTH;
        int mergedOffsetIndex = mergedPayloadOffsetIndex;
        int mergedPayloadEntryOffset = 0;
        int newIndex = 0;
        int oldIndex = 0;
        // Two-pointer merge over both sorted lists: compareResult 0 means the handle is on both
        // sides, -1 only in the new batch, 1 only in the old entry. newIndex and oldIndex are
        // advanced before the branches below, which is why those branches read index - 1.
        while (newIndex < serializedHandleIndexes.length || oldIndex < oldSerializedHandleIndexes.length) {
            int offsetIndex;
            int serializedHandleIndex;
            int compareResult;
            if (newIndex == serializedHandleIndexes.length) {
                offsetIndex = oldIndex;
                oldIndex++;
                serializedHandleIndex = EventKeys.highInt(oldSerializedHandleIndexes[offsetIndex]);
                compareResult = 1;
            } else if (oldIndex == oldSerializedHandleIndexes.length) {
                offsetIndex = newIndex;
                newIndex++;
                serializedHandleIndex = EventKeys.highInt(serializedHandleIndexes[offsetIndex]);
                compareResult = -1;
            } else {
                int newHandle = EventKeys.highInt(serializedHandleIndexes[newIndex]);
                int oldHandle = EventKeys.highInt(oldSerializedHandleIndexes[oldIndex]);
                if (newHandle == oldHandle) {
                    newIndex++;
                    oldIndex++;
                    serializedHandleIndex = newHandle;
                    compareResult = 0;
                } else if (newHandle < oldHandle) {
                    newIndex++;
                    serializedHandleIndex = newHandle;
                    compareResult = -1;
                } else {
                    oldIndex++;
                    serializedHandleIndex = oldHandle;
                    compareResult = 1;
                }
            }
            // Each handle's offset is the payload length written so far, so offsets stay relative
            // to the merged payload start.
            ByteCodec.writeInt(serializedHandleIndex, merged, mergedDescriptionIndex);
            mergedDescriptionIndex += 4;
            ByteCodec.writeInt(mergedPayloadEntryOffset, merged, mergedOffsetIndex);
            mergedOffsetIndex += 4;
            // Both sides hold events for this handle. The loop walks both runs and each time
            // copies the event that compares lower as unsigned bytes, so two runs already in that
            // order give one run in that order. When one run ends, the rest of the other is copied
            // in a single step.
            if (compareResult == 0) {
                int serializedOffsetIndex = EventKeys.lowInt(serializedHandleIndexes[newIndex - 1]);
                int mergedPayloadOffsetToWriteIndex = offsets[serializedOffsetIndex];
                int mergedPayloadToWriteSeparatorIndex = nextOffset(offsets, serializedOffsetIndex, payload.length);
                int mergedPayloadOffsetSearchOffset = oldOffsets[EventKeys.lowInt(
                        oldSerializedHandleIndexes[oldIndex - 1])];
                int oldPayloadOffsetToMergeSeparatorIndex = oldPayloadIndex + nextOffset(oldOffsets,
                        EventKeys.lowInt(oldSerializedHandleIndexes[oldIndex - 1]), oldPayloadLength);
                int oldPayloadToMergeOffsetIndex = oldPayloadIndex + mergedPayloadOffsetSearchOffset;
                while (mergedPayloadOffsetToWriteIndex < mergedPayloadToWriteSeparatorIndex ||
                        oldPayloadToMergeOffsetIndex < oldPayloadOffsetToMergeSeparatorIndex) {
                    if (mergedPayloadOffsetToWriteIndex == mergedPayloadToWriteSeparatorIndex) {
                        int diffOffset = oldPayloadOffsetToMergeSeparatorIndex - oldPayloadToMergeOffsetIndex;
                        System.arraycopy(mergedHandleEventEntry, oldPayloadToMergeOffsetIndex, merged,
                                mergedPayloadIndex + mergedPayloadEntryOffset, diffOffset);
                        mergedPayloadEntryOffset += diffOffset;
                        break;
                    } else if (oldPayloadToMergeOffsetIndex == oldPayloadOffsetToMergeSeparatorIndex) {
                        int diffOffset = mergedPayloadToWriteSeparatorIndex - mergedPayloadOffsetToWriteIndex;
                        System.arraycopy(payload, mergedPayloadOffsetToWriteIndex, merged,
                                mergedPayloadIndex + mergedPayloadEntryOffset, diffOffset);
                        mergedPayloadEntryOffset += diffOffset;
                        break;
                    } else {
                        // sizeFromBytes gives the size of the serialized event that starts at that
                        // index; it bounds the comparison and steps past the event.
                        int mergedPayloadToWriteEntrySize = ClientEventSerializer.sizeFromBytes(
                                payload, mergedPayloadOffsetToWriteIndex);
                        int oldPayloadToMergeEntrySize = ClientEventSerializer.sizeFromBytes(
                                mergedHandleEventEntry, oldPayloadToMergeOffsetIndex);
                        int comparison = Arrays.compareUnsigned(
                                payload, mergedPayloadOffsetToWriteIndex,
                                mergedPayloadOffsetToWriteIndex + mergedPayloadToWriteEntrySize,
                                mergedHandleEventEntry, oldPayloadToMergeOffsetIndex,
                                oldPayloadToMergeOffsetIndex + oldPayloadToMergeEntrySize);
                        if (comparison <= 0) {
                            System.arraycopy(payload, mergedPayloadOffsetToWriteIndex, merged,
                                    mergedPayloadIndex + mergedPayloadEntryOffset,
                                    mergedPayloadToWriteEntrySize);
                            mergedPayloadEntryOffset += mergedPayloadToWriteEntrySize;
                            mergedPayloadOffsetToWriteIndex += mergedPayloadToWriteEntrySize;
                            // An event equal byte for byte to a stored one is written once: the
                            // old copy is skipped and is not counted again in eventsCount.
                            // Example: 3 new events, one of them equal to a stored one, added to 5
                            // stored events give a count of 5 + 2 = 7.
                            if (comparison == 0) {
                                oldPayloadToMergeOffsetIndex += oldPayloadToMergeEntrySize;
                                eventsCount--;
                            }
                        } else {
                            System.arraycopy(mergedHandleEventEntry, oldPayloadToMergeOffsetIndex,
                                    merged, mergedPayloadIndex + mergedPayloadEntryOffset,
                                    oldPayloadToMergeEntrySize);
                            mergedPayloadEntryOffset += oldPayloadToMergeEntrySize;
                            oldPayloadToMergeOffsetIndex += oldPayloadToMergeEntrySize;
                        }
                    }
                }
            } else if (compareResult < 0) {
                // Handle only in the new batch: its whole slice is copied from payload.
                int serializedOffsetIndex = EventKeys.lowInt(serializedHandleIndexes[newIndex - 1]);
                int mergedPayloadOffsetToWriteIndex = offsets[serializedOffsetIndex];
                int mergedPayloadToWriteSeparatorIndex = nextOffset(offsets, serializedOffsetIndex, payload.length);
                int mergedPayloadLength = mergedPayloadToWriteSeparatorIndex - mergedPayloadOffsetToWriteIndex;
                System.arraycopy(payload, mergedPayloadOffsetToWriteIndex, merged,
                        mergedPayloadIndex + mergedPayloadEntryOffset, mergedPayloadLength);
                mergedPayloadEntryOffset += mergedPayloadLength;
            } else {
                // Handle only in the old entry: its whole slice is copied from the stored value,
                // with the old offsets shifted by oldPayloadIndex to index the stored bytes.
                int oldPayloadOffsetToMergeIndex = oldPayloadIndex +
                        oldOffsets[EventKeys.lowInt(oldSerializedHandleIndexes[oldIndex - 1])];
                int oldPayloadOffsetToMergeSeparatorIndex = oldPayloadIndex +
                        nextOffset(oldOffsets, EventKeys.lowInt(oldSerializedHandleIndexes[oldIndex - 1]),
                                oldPayloadLength);
                int oldPayloadToMergeLength = oldPayloadOffsetToMergeSeparatorIndex - oldPayloadOffsetToMergeIndex;
                System.arraycopy(mergedHandleEventEntry, oldPayloadOffsetToMergeIndex, merged,
                        mergedPayloadIndex + mergedPayloadEntryOffset, oldPayloadToMergeLength);
                mergedPayloadEntryOffset += oldPayloadToMergeLength;
            }
        }
        // eventsCount now holds only the events actually added, so the counter moves by new events
        // alone. The time frame counter is left as it is, because the entry already existed.
        EventKeys.writeCount(oldEventsCount + eventsCount, merged);
        clientIdCounter.inc(eventsCount);
        int size = mergedPayloadIndex + mergedPayloadEntryOffset;

        // Trims the buffer only when duplicates made the payload shorter than the space reserved.
        mergedEvents = size == merged.length ? merged : Arrays.copyOfRange(merged, 0, size);
        return mergedEvents;
    }

    /**
     * Counts the handles in the union of two sorted handle lists, with a common handle counted
     * once. Example: new handles 1, 3, 5 and old handles 3, 4 give 1, 3, 4, 5, a count of 4.
     */
    private int countMergedEntries(long @NotNull [] serializedHandleIndexes,
            long @NotNull [] oldSerializedHandleIndexes) {
        int newIndex = 0;
        int oldIndex = 0;
        int count = 0;
        while (true) {
            if (newIndex == serializedHandleIndexes.length) {
                return count + oldSerializedHandleIndexes.length - oldIndex;
            } else if (oldIndex == oldSerializedHandleIndexes.length) {
                return count + serializedHandleIndexes.length - newIndex;
            } else {
                int h0 = EventKeys.highInt(serializedHandleIndexes[newIndex]);
                int h1 = EventKeys.highInt(oldSerializedHandleIndexes[oldIndex]);
                if (h0 == h1) {
                    newIndex++;
                    oldIndex++;
                } else if (h0 < h1) {
                    newIndex++;
                } else {
                    oldIndex++;
                }
                count++;
            }
        }
    }

    /**
     * Retrieves the client events of one client for a range of time frames. The result is limited
     * by {@link #maxGetBytes}.
     *
     * @param bucketIndex          the bucket index
     * @param clientBucketIndex      the client bucket index this node handles in bucket {@code bucketIndex}
     * @param clientId             the client id of events
     * @param timeFrameStartFrom     the beginning of the interval of time frames to retrieve (inclusive)
     * @param timeFrameStartTo       the end of the interval of time frames to retrieve (inclusive)
     * @return the client events and the time frame to continue from, or {@link Long#MAX_VALUE} if
     * the limit was not reached
     */
    @NotNull
    ClientEventsGetResponse fetchEvents(
            int bucketIndex, int clientBucketIndex, @NotNull String clientId,
            long timeFrameStartFrom, long timeFrameStartTo) {
        assert bucketIndex == bucketIndex(
                clientBucketIndex) : "bucketIndex must be derived from clientBucketIndex";
        assert timeFrameOffset(timeFrameStartFrom,
                bucketIndex) == 0 : "timeFrameStartFrom must be correctly aligned";
        assert timeFrameOffset(timeFrameStartTo,
                bucketIndex) == 0 : "timeFrameStartTo must be correctly aligned";
        @NotNull RocksDB instance = databases[bucketIndex];
        @NotNull BucketState bucketState = buckets[bucketIndex];
        // Clamps the range to frames that are still kept and that were ever added, so expired or
        // future frames are not looked up.
        timeFrameStartFrom = Math.max(timeFrameStartFrom, bucketState.expiredBefore);
        timeFrameStartTo = Math.min(timeFrameStartTo, bucketState.latestTimeFrame);
        @NotNull LinkedList<ClientEventsGetResponse.ClientEvents> allClientEvents = new LinkedList<>();
        int retrievedBytes = 0;
        // Epochs are never negative, so -1 forces a handle lookup on the first entry; later
        // entries of the same epoch reuse the handle.
        int previousEpoch = -1;
        int serializedHandle = -1;
        long timeFrameStart = timeFrameStartFrom;
        try (@NotNull RocksIterator iterator = instance.newIterator()) {
            while (true) {
                // Stops after the range ends or once the byte budget is reached. The check runs
                // before each frame, so the last frame read may take the total past the budget.
                if (timeFrameStart > timeFrameStartTo || retrievedBytes >= maxGetBytes) {
                    break;
                } else {
                    byte[] serializedKey = EventKeys.createTimeKey(timeFrameStart, clientBucketIndex);
                    // A seek plus an exact key compare acts as a point lookup; a missing frame
                    // just moves the loop on to the next one.
                    iterator.seek(serializedKey);
                    if (iterator.isValid() && Arrays.equals(iterator.key(), serializedKey)) {
                        byte[] mergedHandleEventEntry = iterator.value();
                        int epoch = EventKeys.readBucketIndex(mergedHandleEventEntry);
                        if (previousEpoch != epoch) {
                            previousEpoch = epoch;
                            // For the current epoch the cached map gives the handle. For older
                            // epochs, findHandle scans the stored handle entry; its result is -1
                            // when the client has no handle there.
                            if (epoch == bucketState.epoch) {
                                Integer tmp = bucketState.clientIds.get(clientId);
                                serializedHandle = tmp == null ? -1 : tmp;
                            } else {
                                serializedHandle = findHandle(instance, epoch, clientBucketIndex, clientId);
                            }
                        }
                        if (serializedHandle != -1) {
                            int lastOffset = EventKeys.readTailInt(mergedHandleEventEntry);
                            // The offsets begin after the handle section, at 4 bytes per handle.
                            int handleDescriptionPairsIndex = HEADER_LENGTH + 4 * lastOffset;
                            int from = 0;
                            int to = lastOffset - 1;
                            // Binary search over the entry's sorted handles. from + to >>> 1
                            // parses as (from + to) >>> 1, and the unsigned shift keeps the
                            // midpoint non-negative.
                            while (from <= to) {
                                int offsetIndex = from + to >>> 1;
                                int currentClientIdIndex = ByteCodec.readInt(mergedHandleEventEntry, HEADER_LENGTH + offsetIndex * 4);
                                if (currentClientIdIndex < serializedHandle) {
                                    from = offsetIndex + 1;
                                } else if (currentClientIdIndex > serializedHandle) {
                                    to = offsetIndex - 1;
                                } else {
                                    // The client's slice runs from its own offset to the next
                                    // handle's offset, or to the end of the value for the last
                                    // handle.
                                    int payloadStartIndex = handleDescriptionPairsIndex + lastOffset * 4;
                                    int startIndex = payloadStartIndex +
                                            ByteCodec.readInt(mergedHandleEventEntry,
                                                    handleDescriptionPairsIndex + offsetIndex * 4);
                                    int endIndex = payloadStartIndex +
                                            (offsetIndex + 1 == lastOffset ?
                                                    mergedHandleEventEntry.length - payloadStartIndex :
                                                    ByteCodec.readInt(mergedHandleEventEntry,
                                                            handleDescriptionPairsIndex + (offsetIndex + 1) * 4));
                                    byte[] clientEventBytes = Arrays.copyOfRange(mergedHandleEventEntry, startIndex, endIndex);

                                    ClientEventsGetResponse.ClientEvents clientEvent =
                                            new ClientEventsGetResponse.ClientEvents(timeFrameStart, clientEventBytes);
                                    allClientEvents.add(clientEvent);
                                    // Each frame counts 8 bytes on top of its events, the size of
                                    // its long frame start.
                                    retrievedBytes += 8 + clientEventBytes.length;
                                    break;
                                }
                            }
                        }
                    }
                }
                // Frames of one bucket are timeFrameDuration apart, so each step stays on the
                // bucket's grid.
                timeFrameStart += timeFrameDuration;
            }
        }
        // timeFrameStart already points past the last frame read, so it is where the next call
        // should begin. Long.MAX_VALUE tells the caller that the range was read to its end. Frames
        // without this client's events are skipped and count no bytes.
        long nextCursor = retrievedBytes >= maxGetBytes ? timeFrameStart : Long.MAX_VALUE;
        return new ClientEventsGetResponse(allClientEvents, nextCursor);
    }

    /**
     * Deletes events in the passed {@code bucketIndex} which are older than
     * {@code time - {@link #timeOffsetMillis}}, aligned to the time frames of the bucket, together
     * with the epochs which ended before that.
     *
     * @param bucketIndex the bucket index
     * @param time        the current time in milliseconds
     */
    void deleteExpired(int bucketIndex, long time) {
        @NotNull RocksDB instance = databases[bucketIndex];
        @NotNull BucketState bucketState = buckets[bucketIndex];
        // Example: retention 3600000 ms at time 10000000 gives 6400000, which is then aligned down
        // to this bucket's frame grid, so only whole frames before it are removed.
        long expiredBefore = time - timeOffsetMillis;
        expiredBefore -= timeFrameOffset(expiredBefore, bucketIndex);
        // expiredBefore only moves forward. A call within the same frame, or with an older time,
        // does nothing.
        if (expiredBefore <= bucketState.expiredBefore) {
            return;
        }
        bucketState.expiredBefore = expiredBefore;
        byte[] exclusiveLastExpiredTimeFrame = EventKeys.createTimeKey(expiredBefore, 0);
        try {
            // Removes every key from the time key of frame 0 and client bucket 0 up to, but not
            // including, the key of frame expiredBefore and client bucket 0.
            instance.deleteRange(EventKeys.createTimeKey(0, 0), exclusiveLastExpiredTimeFrame);
        } catch (RocksDBException e) {
            LOG.error(
                    "Error while deleting expired client events older than the time frame {} in bucket {}. If this problem persists, unnecessary storage may be used.",
                    expiredBefore, bucketIndex);
            LOG.debug("Original exception ", e);
        }
        // The queue holds one end frame per finished epoch, oldest first, so the current epoch is
        // never removed.
        if (bucketState.oldestEpoch < bucketState.epoch) {
            while (true) {
                int oldestEpoch = bucketState.oldestEpoch;
                Long oldestEpochEndFrame = bucketState.expirationQueue.peek();
                // An epoch is removed only when its end frame is before expiredBefore. Frames
                // written during that epoch start no later than its end frame, so they are before
                // expiredBefore too.
                if (oldestEpochEndFrame == null || oldestEpochEndFrame >= expiredBefore) {
                    break;
                } else {
                    bucketState.expirationQueue.poll();
                    epochCounter.dec();
                    // Deletes this epoch's handle entries for client buckets 0 up to, but not
                    // including, Integer.MAX_VALUE.
                    byte[] serializedOldestHandleIndex = EventKeys.createBucketKey(oldestEpoch, 0);
                    byte[] serializedStartHandleIndex =
                            EventKeys.createBucketKey(oldestEpoch, Integer.MAX_VALUE);
                    try {
                        instance.deleteRange(serializedOldestHandleIndex, serializedStartHandleIndex);
                    } catch (RocksDBException e) {
                        LOG.error(
                                "Error while deleting expired client event epoch {} in bucket {}. If this problem persists, unnecessary storage may be used.",
                                oldestEpoch, instance);
                        LOG.debug("Original exception ", e);
                    }
                    // oldestEpoch moves on even when the delete failed, so a failed range is not
                    // tried again.
                    bucketState.oldestEpoch = oldestEpoch + 1;
                }
            }
        }
    }

    /**
     * Collects time frame entries and the handles they need, going from the newest key backwards.
     * The result is limited by {@link #maxReplicateBytes}.
     *
     * @param bucketIndex        the bucket index
     * @param clientIdMatcher    the clientId matcher according to which the clients are selected
     * @param replicaData        replica data to which handles and events are added
     * @param exclusiveStartIndex the key to start from or {@code null} if the last events should be
     *                           retrieved
     * @param name               the name passed to {@code clientIdMatcher}
     * @return the key from where the retrieval should continue for the next request, if the limit
     * was reached, or {@code null} otherwise
     */
    byte @Nullable [] collectReplicationBatch(
            int bucketIndex, @NotNull StringMatcher clientIdMatcher, @NotNull ReplicaData replicaData, byte @Nullable [] exclusiveStartIndex, @NotNull String name) {
        @NotNull RocksDB instance = databases[bucketIndex];
        int retrievedBytes = 0;
        try (@NotNull RocksIterator iterator = instance.newIterator()) {
            // Starts at the newest time key when no start is given; seekForPrev lands on the last
            // key at or before the target.
            iterator.seekForPrev(
                    exclusiveStartIndex == null ? EventKeys.createTimeKey(Long.MAX_VALUE, Integer.MAX_VALUE) :
                            exclusiveStartIndex);
            // The start key was returned by the previous call after its entry had already been
            // collected, so it is stepped over. If it was deleted in the meantime, seekForPrev has
            // already landed on the next older key.
            if (exclusiveStartIndex != null && iterator.isValid() &&
                    Arrays.equals(iterator.key(), exclusiveStartIndex)) {
                iterator.prev();
            }
            while (iterator.isValid()) {
                byte[] serializedKey = iterator.key();
                // readTimeIndex yields the client bucket of the time key, and that bucket's name
                // is matched against the selection.
                int clientBucketIndex = EventKeys.readTimeIndex(serializedKey);
                if (clientIdMatcher.matchesKey(EventKeys.bucketName(clientBucketIndex), name)) {
                    long timeFrameStart = EventKeys.readTime(serializedKey);
                    byte[] mergedHandleEventEntry = iterator.value();
                    boolean validEvent;
                    int epoch = EventKeys.readBucketIndex(mergedHandleEventEntry);
                    ReplicaData.ReplicaKey key = new ReplicaData.ReplicaKey(clientBucketIndex, epoch);
                    // Each epoch and client bucket's handle entry is added to replicaData only
                    // once, so frames that share an epoch add its bytes only once per replicaData.
                    if (replicaData.handles.containsKey(key)) {
                        validEvent = true;
                    } else {
                        try {
                            byte[] serializedHandles = instance.get(EventKeys.createBucketKey(epoch, clientBucketIndex));
                            // Without a handle entry the frame's handles have no names to send, so
                            // the frame is not collected.
                            if (serializedHandles == null) {
                                LOG.error(
                                        "Client ids unknown while getting handles for client bucket {} and epoch {} in bucket {}. Some events are not replicated.",
                                        clientBucketIndex, epoch, instance);
                                validEvent = false;
                            } else {
                                replicaData.handles.put(key, serializedHandles);
                                retrievedBytes += serializedHandles.length;
                                validEvent = true;
                            }
                        } catch (RocksDBException e) {
                            LOG.error(
                                    "Error while getting handles for client bucket {} and epoch {} in bucket {}. Some events are not replicated.",
                                    clientBucketIndex, epoch, instance);
                            LOG.debug("Original exception ", e);
                            validEvent = false;
                        }
                    }
                    if (validEvent) {
                        replicaData.pendingEvents.add(
                                new ReplicaData.PendingEvent(clientBucketIndex, timeFrameStart, mergedHandleEventEntry));
                        retrievedBytes += mergedHandleEventEntry.length;
                    }
                }
                // Checked after the entry was added, so a batch may pass the budget by one entry.
                // Example: with a budget of 1000, 900 bytes collected and a 300-byte entry make
                // 1200, and this key is returned.
                if (retrievedBytes >= maxReplicateBytes) {
                    return serializedKey;
                }
                iterator.prev();
            }
        }
        // null means the iterator ran out before the budget was reached, so nothing is left to
        // send.
        return null;
    }

    /**
     * Adds replicated handles and client events to the bucket.
     *
     * @param bucketIndex the bucket index
     * @param replicaData the replicated handles and events
     */
    void addReplicaData(int bucketIndex, @NotNull ReplicaData replicaData) {
        @NotNull RocksDB instance = databases[bucketIndex];
        @NotNull BucketState bucketState = buckets[bucketIndex];

        // Decodes each received handle entry into a handle-to-name map. An entry that fails to
        // decode is left out, and the ids in its frames become UNKNOWN_CLIENT_ID below.
        @NotNull HashMap<ReplicaData.ReplicaKey, HashMap<Integer, @NotNull String>> decodedHandles = new HashMap<>(replicaData.handles.size());
        replicaData.handles.forEach((epochAndClientBucketIndex, serializedHandles) -> {
            try {
                decodedHandles.put(epochAndClientBucketIndex, decodeClientIds(serializedHandles));
            } catch (Exception e) {
                LOG.error(
                        "Error while decoding client event replica handles for client bucket {} and epoch {} in bucket {}. Some events are not properly replicated.",
                        epochAndClientBucketIndex.clientBucketIndex, epochAndClientBucketIndex.epoch, bucketIndex);
                LOG.debug("Original exception ", e);
            }
        });
        try (@NotNull WriteBatch writeBatch = new WriteBatch();
             @NotNull WriteOptions writeOptions = new WriteOptions()) {
            // The events were collected in descending key order.
            for (int i = replicaData.pendingEvents.size() - 1; i >= 0; i--) {
                // Walking the list from its end applies the oldest frame first, so latestTimeFrame
                // and epoch changes follow the frames' time order.
                ReplicaData.PendingEvent pendingEvent = replicaData.pendingEvents.get(i);
                assert bucketIndex == bucketIndex(pendingEvent.clientBucketIndex) : "bucketIndex must be derived from clientBucketIndex";
                assert timeFrameOffset(pendingEvent.timeFrameStart,
                        bucketIndex) == 0 : "timeFrameStart must be correctly aligned";
                try {
                    // The header gives the sender's epoch, event count and handle count; the epoch
                    // selects which decoded map names these handles.
                    int epoch = EventKeys.readBucketIndex(pendingEvent.payload);
                    int eventsCount = EventKeys.readCount(pendingEvent.payload);
                    int indexCount = EventKeys.readTailInt(pendingEvent.payload);
                    @Nullable HashMap<Integer, @NotNull String> serializedHandleToName =
                            decodedHandles.get(new ReplicaData.ReplicaKey(pendingEvent.clientBucketIndex, epoch));
                    if (serializedHandleToName == null) {
                        serializedHandleToName = new HashMap<>();
                        LOG.error(
                                "Client ids unknown while adding client event replica data for client bucket {}, time frame start {} and epoch {} in bucket {}. Some events are not properly replicated.",
                                pendingEvent.clientBucketIndex, pendingEvent.timeFrameStart, epoch,
                                bucketIndex);
                    }
                    int serializedDescriptionIndex = HEADER_LENGTH;
                    @NotNull String @NotNull [] clientIds = new String[indexCount];
                    // Handles are turned back into client ids so the events can be stored under
                    // this node's own handles and epoch, not the sender's numbers.
                    for (int descriptionIndex = 0; descriptionIndex < indexCount; descriptionIndex++) {
                        int serializedHandle = ByteCodec.readInt(pendingEvent.payload,
                                serializedDescriptionIndex);
                        @Nullable String tmp = serializedHandleToName.get(serializedHandle);
                        String clientId;
                        if (tmp == null) {
                            clientId = UNKNOWN_CLIENT_ID;
                            LOG.error(
                                    "Client id unknown while adding client event replica data for client bucket {}, time frame start {}, handle {} and epoch {} in bucket {}. Some events are not properly replicated.",
                                    pendingEvent.clientBucketIndex, pendingEvent.timeFrameStart,
                                    serializedHandle, epoch, bucketIndex);
                        } else {
                            clientId = tmp;
                        }
                        clientIds[descriptionIndex] = clientId;
                        serializedDescriptionIndex += 4;
                    }
                    int[] offsets = new int[indexCount];
                    // readIntArray returns the index right after the offsets, which is where the
                    // payload begins. The stored offsets are relative to that start, as
                    // addEventsToBatch expects.
                    int newPayloadIndex =
                            EventKeys.readIntArray(offsets, pendingEvent.payload, serializedDescriptionIndex);
                    byte[] payload = Arrays.copyOfRange(pendingEvent.payload, newPayloadIndex, pendingEvent.payload.length);

                    // Same steps as addEvents, but the handle merge and the entry go into the
                    // shared batch.
                    addEventsToBatch(
                            instance, bucketState, pendingEvent.clientBucketIndex, pendingEvent.timeFrameStart,
                            clientIds, offsets, payload, eventsCount, writeBatch);
                } catch (Exception e) {
                    // A failing frame is logged and skipped; the rest of the batch is still
                    // written.
                    LOG.error(
                            "Error while adding client event replica data for client bucket {} and time frame start {} in bucket {}. Some events are not properly replicated.",
                            pendingEvent.clientBucketIndex, pendingEvent.timeFrameStart, bucketIndex);
                    LOG.debug("Original exception ", e);
                }
            }
            // All collected frames are written together in one batch.
            instance.write(writeOptions, writeBatch);
        } catch (Exception e) {
            LOG.error(
                    "Error while adding client event replica data in bucket {}. Some events are not properly replicated.",
                    bucketIndex);
            LOG.debug("Original exception ", e);
        }
    }

    /**
     * Reads back-to-back records of a 4-byte handle, a 2-byte name length and that many UTF-8
     * bytes, up to the end of the value. Example: a record for a 3-byte name takes 4 + 2 + 3 = 9
     * bytes, and the next record starts at 9.
     */
    private @NotNull HashMap<Integer, @NotNull String> decodeClientIds(byte @NotNull [] serializedHandles) {
        @NotNull HashMap<Integer, @NotNull String> serializedHandleToNames = new HashMap<>();
        int handlePairIndex = 0;
        while (handlePairIndex < serializedHandles.length) {
            int serializedHandle = ByteCodec.readInt(serializedHandles, handlePairIndex);
            handlePairIndex += 4;
            int nameLength = ByteCodec.readShort(serializedHandles, handlePairIndex);
            handlePairIndex += 2;
            String name = new String(
                    serializedHandles, handlePairIndex, nameLength, StandardCharsets.UTF_8);
            handlePairIndex += nameLength;
            serializedHandleToNames.put(serializedHandle, name);
        }
        return serializedHandleToNames;
    }

    /**
     * Follows the same steps as addEvents but only adds to writeBatch, which the caller writes.
     * The stored entry is read from the database, not from the batch, and a failed read skips this
     * frame.
     */
    private void addEventsToBatch(
            @NotNull RocksDB instance, @NotNull BucketState bucketState, int clientBucketIndex,
            long timeFrameStart, @NotNull String @NotNull [] clientIds, int @NotNull [] offsets, byte @NotNull [] payload,
            int eventsCount, @NotNull WriteBatch writeBatch) throws RocksDBException {
        assert clientIds.length == offsets.length : "each client id must have exactly one offset";
        advanceEpoch(bucketState, clientIds, timeFrameStart);
        @NotNull LinkedList<@NotNull String> newClientIds = new LinkedList<>();
        long[] serializedHandleIndexes = registerClientIds(bucketState, clientIds, newClientIds);
        byte[] serializedKey = EventKeys.createTimeKey(timeFrameStart, clientBucketIndex);
        byte[] mergedEvents = buildEpochValue(
                clientBucketIndex, timeFrameStart, clientIds, offsets, payload, eventsCount, instance,
                bucketState, newClientIds, serializedHandleIndexes, serializedKey);
        if (mergedEvents == null) {
            return;
        }
        mergeClientIds(
                bucketState.epoch, clientBucketIndex, bucketState.handleCount - newClientIds.size(),
                newClientIds, writeBatch);
        writeBatch.put(serializedKey, mergedEvents);
    }

    /**
     * Removes all time frame entries of the client buckets selected by {@code clientIdMatcher}.
     *
     * @param bucketIndex      the bucket index
     * @param clientIdMatcher the clientId matcher according to which the clients are selected
     */
    void removeEventsMatching(int bucketIndex, @NotNull StringMatcher clientIdMatcher) {
        // Walks back from the newest time key and deletes each time frame entry whose client
        // bucket name matches. The counters drop by each deleted entry's event count and by one
        // frame, and all deletes go into one batch.
        @NotNull RocksDB instance = databases[bucketIndex];
        try (@NotNull WriteBatch writeBatch = new WriteBatch();
             @NotNull WriteOptions writeOptions = new WriteOptions();
             @NotNull RocksIterator iterator = instance.newIterator()) {
            iterator.seekForPrev(EventKeys.createTimeKey(Long.MAX_VALUE, Integer.MAX_VALUE));
            while (iterator.isValid()) {
                byte[] serializedKey = iterator.key();
                int clientBucketIndex = EventKeys.readTimeIndex(serializedKey);
                if (clientIdMatcher.match(EventKeys.bucketName(clientBucketIndex))) {
                    byte[] mergedHandleEventEntry = iterator.value();
                    int eventsCount = EventKeys.readCount(mergedHandleEventEntry);
                    clientIdCounter.dec(eventsCount);
                    timeFrameCounter.dec();
                    writeBatch.delete(serializedKey);
                }
                iterator.prev();
            }
            instance.write(writeOptions, writeBatch);
        } catch (RocksDBException e) {
            LOG.error(
                    "Error while removing client events this node is not responsible anymore in bucket {}. If this problem persists, unnecessary storage may be used.",
                    instance);
            LOG.debug("Original exception ", e);
        }
    }

    /**
     * Appends handles and client names to the handle entry of the given epoch and client bucket.
     * The handles are consecutive, starting from {@code firstSerializedClientHandleIndex}.
     *
     * @param epoch                            the epoch
     * @param clientBucketIndex                  the client bucket index
     * @param firstSerializedClientHandleIndex the handle of the first of the {@code clientNames}
     * @param clientNames                      the client names to append
     * @param writeBatch                       the batch the merge is added to
     */
    void mergeClientIds(
            int epoch, int clientBucketIndex, int firstSerializedClientHandleIndex,
            @NotNull List<String> clientNames, @NotNull WriteBatch writeBatch) throws RocksDBException {
        // With nothing new there is nothing to merge, so no empty merge operand is written.
        if (clientNames.isEmpty()) {
            return;
        }

        byte[] serializedIndex = EventKeys.createBucketKey(epoch, clientBucketIndex);
        // encodedSize gives the byte count of all records. writeStrings fills them with
        // consecutive handles starting at firstSerializedClientHandleIndex, in the layout that
        // decodeClientIds reads.
        byte[] mergedEntry = new byte[EventKeys.encodedSize(clientNames)];
        EventKeys.writeStrings(mergedEntry, firstSerializedClientHandleIndex, clientNames);
        // A merge appends to the stored handle entry through the StringAppendOperator set in
        // createOptions, without reading the entry first.
        writeBatch.merge(serializedIndex, mergedEntry);
    }

    /**
     * Finds the handle associated with {@code clientId} in the handle entry for given
     * {@code epoch} and {@code clientBucketIndex}.
     *
     * @param instance              the RocksDB instance
     * @param epoch                 the epoch to search in
     * @param clientBucketIndex      the client bucket index of the handle entry
     * @param clientId              the client id to search for
     * @return the handle or {@code -1} if not found
     */
    int findHandle(
            @NotNull RocksDB instance, int epoch, int clientBucketIndex, @NotNull String clientId) {
        // Scans the epoch's handle entry record by record, comparing UTF-8 bytes, and returns the
        // first matching handle. A read error and a missing entry both give -1, the same as an
        // unknown id, so fetchEvents skips that epoch's frames.
        byte[] serializedKey = EventKeys.createBucketKey(epoch, clientBucketIndex);
        byte[] serializedHandles;
        try {
            serializedHandles = instance.get(serializedKey);
        } catch (RocksDBException e) {
            LOG.error("Error while getting client event handle for client {} and epoch {}. You will not be able to retrieve events belonging to this handle.", clientId, epoch);
            LOG.debug("Original exception ", e);
            return -1;
        }
        if (serializedHandles == null) {
            return -1;
        }
        byte[] clientIdBytes = clientId.getBytes(StandardCharsets.UTF_8);
        int handleAndClientIdIndex = 0;
        while (handleAndClientIdIndex < serializedHandles.length) {
            int serializedHandle = ByteCodec.readInt(serializedHandles, handleAndClientIdIndex);
            handleAndClientIdIndex += 4;
            int clientIdLength = ByteCodec.readShort(serializedHandles, handleAndClientIdIndex);
            handleAndClientIdIndex += 2;

            // Arrays.equals with ranges compares the range lengths first, so a name that is only a
            // prefix of the stored one does not match.
            if (Arrays.equals(clientIdBytes, 0, clientIdBytes.length, serializedHandles,
                    handleAndClientIdIndex, handleAndClientIdIndex + clientIdLength)) {
                return serializedHandle;
            }
            handleAndClientIdIndex += clientIdLength;
        }
        return -1;
    }

    /**
     * Returns the client ids associated with the handles. See {@code UNKNOWN_CLIENT_ID} for
     * retrieval errors.
     *
     * @param instance              the RocksDB instance
     * @param epoch                 the epoch of the handles
     * @param clientBucketIndex      the client bucket index where the associated client ids are stored
     * @param serializedHandleIndexes the client handles to get the names for
     * @return the corresponding client ids
     */
    @VisibleForTesting
    @NotNull
    String @NotNull [] getClientIds(
            @NotNull RocksDB instance, int epoch, int clientBucketIndex, long @NotNull [] serializedHandleIndexes) {
        // Two-pointer walk over the stored records, whose handles ascend as mergeClientIds appends
        // them, and the requested pairs, sorted by handle. The result follows the order of
        // serializedHandleIndexes, and any handle not found becomes UNKNOWN_CLIENT_ID. Example:
        // stored 0, 3 and requested 1, 2: at record 3 both 1 and 2 have been passed and are marked
        // unknown.
        byte[] serializedKey = EventKeys.createBucketKey(epoch, clientBucketIndex);
        String[] clientIds = new String[serializedHandleIndexes.length];
        byte[] serializedHandles;
        try {
            serializedHandles = instance.get(serializedKey);
        } catch (RocksDBException e) {
            LOG.error("Error while getting client event client ids for client bucket {}, epoch {} and handles {}. You will not be able to retrieve events belonging to these handles.", clientBucketIndex, epoch, Arrays.toString(serializedHandleIndexes));
            LOG.debug("Original exception ", e);
            Arrays.fill(clientIds, UNKNOWN_CLIENT_ID);
            return clientIds;
        }
        if (serializedHandles == null) {
            LOG.error("All client ids are unknown while getting client event client ids for client bucket {}, epoch {} and handles {}. You will not be able to retrieve events belonging to these handles.", clientBucketIndex, epoch, Arrays.toString(serializedHandleIndexes));
            Arrays.fill(clientIds, UNKNOWN_CLIENT_ID);
            return clientIds;
        }
        int handleAndClientIdIndex = 0;
        int serializedHandleIndex = 0;
        while (handleAndClientIdIndex < serializedHandles.length) {
            int serializedHandle = ByteCodec.readInt(serializedHandles, handleAndClientIdIndex);
            handleAndClientIdIndex += 4;
            int clientIdLength = ByteCodec.readShort(serializedHandles, handleAndClientIdIndex);
            handleAndClientIdIndex += 2;
            int serializedHandleToFind = EventKeys.highInt(
                    serializedHandleIndexes[serializedHandleIndex]);
            // A stored handle past the requested one means the requested handle is absent from the
            // entry.
            while (serializedHandle > serializedHandleToFind) {
                LOG.error("A client id is unknown while getting client event client ids for client bucket {}, epoch {} and handle {}. You will not be able to retrieve events belonging to these handles.", clientBucketIndex, epoch, serializedHandleToFind);
                clientIds[serializedHandleIndex] = UNKNOWN_CLIENT_ID;
                serializedHandleIndex++;
                if (serializedHandleIndex == serializedHandleIndexes.length) {
                    return clientIds;
                }
                serializedHandleToFind = EventKeys.highInt(
                        serializedHandleIndexes[serializedHandleIndex]);
            }
            if (serializedHandle == serializedHandleToFind) {
                clientIds[serializedHandleIndex] = new String(
                        serializedHandles, handleAndClientIdIndex, clientIdLength,
                        StandardCharsets.UTF_8);
                serializedHandleIndex++;
                if (serializedHandleIndex == serializedHandleIndexes.length) {
                    return clientIds;
                }
            }
            handleAndClientIdIndex += clientIdLength;
        }
        // Requested handles after the last stored record are unknown.
        Arrays.fill(clientIds, serializedHandleIndex, clientIds.length, UNKNOWN_CLIENT_ID);
        return clientIds;
    }

    /**
     * Low bucketBits of the client bucket index. Example: bucketMask 3 maps client bucket 13 to
     * bucket 1.
     */
    int bucketIndex(int clientBucketIndex) {
        return clientBucketIndex & bucketMask;
    }

    /**
     * Distance from the start of the bucket's frame that contains timeFrameStart, in the range 0
     * to timeFrameDuration - 1; 0 means the time is on the bucket's grid. Example with duration
     * 1024 and stride 256, bucket 1: time 1280 gives 256 - 256 = 0, and time 100 gives 100 - 256 =
     * -156, wrapped to 868.
     */
    int timeFrameOffset(long timeFrameStart, int bucketIndex) {
        int offset = (int) (timeFrameStart & timeFrameMask) - bucketIndex * bucketTimeStride;
        return offset < 0 ? offset + timeFrameDuration : offset;
    }

    /**
     * Returns the databases array itself, not a copy, for tests.
     */
    @VisibleForTesting
    @NotNull RocksDB @NotNull [] getBuckets() {
        return databases;
    }

    /**
     * The persistence state of one of the buckets. Each entry in
     * {@link ClientEventPersistence#buckets} gets its own instance of this.
     */
    private static class BucketState {

        /**
         * The handles of the client ids of the current epoch. It is cleared when a new epoch starts.
         */
        private final @NotNull Map<String, Integer> clientIds = new HashMap<>();

        /**
         * The next free handle in {@link #clientIds}.
         */
        private int handleCount = 0;

        /**
         * The current epoch.
         */
        private int epoch = 0;

        /**
         * The oldest epoch which has not been deleted.
         */
        private int oldestEpoch = 0;

        /**
         * The start of the latest time frame events were added for.
         */
        private long latestTimeFrame;

        /**
         * The time frame start before which events have been deleted.
         *
         * @see ClientEventPersistence#deleteExpired(int, long)
         */
        private long expiredBefore;

        /**
         * For each stored epoch from the oldest on, the latest time frame when it ended. An epoch is
         * deleted once this time frame has expired.
         */
        private final @NotNull Queue<@NotNull Long> expirationQueue = new LinkedList<>();
    }
}
