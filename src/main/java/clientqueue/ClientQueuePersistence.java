/*
 * Keeps every client's and shared subscription's outgoing queue, sharded over buckets. QoS 1 and 2
 * publishes and pubrels live in each bucket's key-value store under a queue prefix plus an index,
 * while QoS 0 publishes are held only in in-memory lists. Adding, polling, acknowledging, expiring
 * and removing each run a cursor scan over one queue inside a bucket transaction. Each change is
 * mirrored in shared counters: per-queue totals, flagged counts, node-wide totals,
 * shared-subscription counts and memory byte budgets. loadQueues rebuilds those counters from the
 * store, and they gate the buffer and memory limits and feed the metric gauges.
 */
package clientqueue;

import app.core.UiUtils;

import com.codahale.metrics.Counter;
import com.codahale.metrics.Gauge;
import com.codahale.metrics.MetricRegistry;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Preconditions;
import com.google.common.base.Supplier;
import com.google.common.base.Suppliers;
import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;
import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;
import com.google.common.primitives.ImmutableIntArray;
import com.hivemq.bootstrap.ioc.lazysingleton.LazySingleton;
import com.hivemq.extension.sdk.api.annotations.NotNull;
import com.hivemq.extension.sdk.api.annotations.Nullable;

import annotations.Labeled;

import app.clientsession.SharedSubscriptionManager;
import app.metrics2.MetricNames;
import app.metrics2.MetricSet;
import app.runtime.DashboardEvents;
import app.runtime.ExpiryCalculator;
import app.runtime.PersistenceFolderProvider;
import app.runtime.ThreadGuard;

import buckets.Bucket;
import routing.ShardRouter;

import clientqueue.QueueKeys.TopicKey;

import config2.ConfigContext;
import config2.ConfigReader;
import config2.ConnectionRegistry;

import core.PersistenceContext;

import extension.DroppedMessageRegistry;

import qos.Qos;

import message.Message2;
import publish.PublishMessage;
import publish.PublishMessageBuilder;
import message.PublishPacket2;

import pubrel.MessageWrapper;

import persistence.AbstractBucketPersistence;
import filestore.ChangeQueue;
import persistence.MetricsRegistry;

import payload.PayloadReader;

import matcher.StringMatcher;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentSkipListMap;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import javax.annotation.PostConstruct;
import javax.inject.Inject;

import jetbrains.exodus.ByteIterable;
import jetbrains.exodus.env.Cursor;
import jetbrains.exodus.env.StoreConfig;
import jetbrains.exodus.env.Transaction;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Created once as a lazy singleton, so its counter maps, in-memory lists and totals are shared by
 * every caller that gets this instance injected.
 */
@LazySingleton
public class ClientQueuePersistence extends AbstractBucketPersistence implements LocalLoadCounter {

    @NotNull
    private static final Logger logger = LoggerFactory.getLogger(ClientQueuePersistence.class);
    /**
     * Queue name handed to the base class through getQueueName and also printed in the load log
     * line.
     */
    public static final String QUEUE_NAME = "client_queue";
    public static final String PERSISTENCE_VERSION = "040500";
    /**
     * Fixed byte amount added to every in-memory message size in adjustQos0Memory and
     * adjustClientCount, on additions and removals alike, so adding and later removing one message
     * cancel out: a 100-byte message adds 124 and its removal subtracts 124.
     */
    private static final int ENTRY_OVERHEAD = 24;

    /**
     * Encodes and decodes store keys and values. Keys are a queue prefix plus an index; values
     * carry the message, its packet id, the flag read by isRetained, the uncounted mark and
     * optional sender and unique ids. It also owns the index counter that loadQueues seeds at
     * start-up.
     */
    @NotNull
    @VisibleForTesting
    final EventsResult keyCodec;
    @NotNull
    private final ConfigReader config;
    /**
     * Receives drop notifications when a caller asks for drops to be counted; otherwise only
     * discardCounter is raised.
     */
    @NotNull
    private final DroppedMessageRegistry dropReporter;
    @NotNull
    private final MetricSet metrics;
    /**
     * Decides through FastExpiryUtil whether the expiry index is maintained at all.
     */
    @NotNull
    private final ConfigContext flags;

    /**
     * Per bucket and per queue, the number of counted entries, both persisted ones and in-memory
     * QoS 0 ones. A key's presence here is what makes a queue visible to getClientKeys,
     * getSessions, filterQueueKeys and getPublishBatch. The per-bucket maps are skip lists, so
     * iteration follows key order.
     */
    @NotNull
    @VisibleForTesting
    final ConcurrentHashMap<Integer, Map<TopicKey, AtomicInteger>> refCounts;
    /**
     * Per bucket and per queue, the counted persisted entries whose value has the isRetained flag;
     * capped per queue by retainedQueueSize when adding.
     */
    @NotNull
    @VisibleForTesting
    final ConcurrentHashMap<Integer, Map<TopicKey, AtomicInteger>> qos0Counts;
    /**
     * Upper bound on one queue's qos0Counts value; reaching it sends an add down the
     * discard-or-evict path in addPublishWithSource and pollPublishes.
     */
    private final int retainedQueueSize;
    /**
     * Reference-counted payload storage: each entry that is dropped, acknowledged or removed
     * releases one reference, and loadQueues takes one per persisted publish.
     */
    @NotNull
    private final PayloadReader payloadStore;
    /**
     * Per bucket and per queue, QoS 0 publishes held only in memory, oldest first. They never
     * reach the store, so loadQueues cannot restore them, and they are counted in refCounts but
     * not in totalCount.
     */
    @NotNull
    private final ConcurrentHashMap<Integer, Map<TopicKey, LinkedList<InflightMessage>>> inflight;
    /**
     * Bytes of all in-memory messages on the node, each counted as its estimated size plus
     * ENTRY_OVERHEAD; compared with qos0MemoryLimit before every QoS 0 add.
     */
    @NotNull
    private final AtomicLong qos0Bytes = new AtomicLong();
    /**
     * Node-wide cap for qos0Bytes, a fraction of the JVM's maximum heap; see
     * computeQos0MemoryLimit.
     */
    private final long qos0MemoryLimit;
    /**
     * Bytes of in-memory messages per client id, or per shared-subscription prefix for shared
     * queues; an id is removed as soon as its bytes fall to zero or below.
     */
    @NotNull
    @VisibleForTesting
    final ConcurrentHashMap<String, AtomicInteger> clientCounts;
    /**
     * Counted persisted entries across all queues; in-memory messages are not included.
     */
    @NotNull
    private final AtomicLong totalCount = new AtomicLong();
    /**
     * Counted persisted flagged entries across all queues, the node-wide twin of qos0Counts.
     */
    @NotNull
    private final AtomicLong qos0Count = new AtomicLong();
    /**
     * Byte cap per client id in clientCounts for non-shared queues.
     */
    private final int clientQos0Limit;
    /**
     * Byte cap per shared-subscription prefix, used unless the prefix starts with consumer#.
     */
    private final int sharedQos0Limit;
    /**
     * Byte cap for shared-subscription prefixes that start with consumer#.
     */
    private final int consumerQos0Limit;
    /**
     * Drops caused by a client's own byte cap; exposed as a gauge.
     */
    @NotNull
    private final AtomicLong clientDropCount = new AtomicLong();
    /**
     * Drops caused by a shared prefix's byte cap, whether or not the prefix starts with consumer#;
     * exposed as a gauge.
     */
    @NotNull
    private final AtomicLong consumerDropCount = new AtomicLong();
    /**
     * Counted unflagged entries per shared subscription, keyed by the queue id with its shard
     * suffix stripped, so all shards of one subscription share a counter.
     */
    @VisibleForTesting
    @NotNull
    final ConcurrentHashMap<String, AtomicInteger> sharedCounts;
    /**
     * Per shared queue id, the store index where scans in the skip-to-unassigned mode start, so
     * they need not walk over entries that already carry packet ids. The cache is bounded and
     * entries expire after a period without access; once an entry is gone, such scans start from
     * the queue's first key again.
     */
    @VisibleForTesting
    @NotNull
    final Cache<String, Long> sharedPacketIds;

    /**
     * Each statistics supplier serves several gauges, so one computation answers the total,
     * primary and secondary gauges within one cache window.
     */
    @NotNull
    private final Supplier<QueueSizes> queueStatsSupplier;
    @NotNull
    private final Supplier<QueueSizes> memoryStatsSupplier;
    @NotNull
    private final Supplier<QueueSizes> sharedStatsSupplier;

    /**
     * Time-bucketed index of messages that have an expiry, kept per bucket; filled by trackExpiry,
     * drained by forEachRetained and rebuilt by forEachPublish.
     */
    @NotNull
    private final MessageExpiryBuckets expiryManager;

    /**
     * Counts cursor steps taken by queue scans, added once at the end of each scan.
     */
    @NotNull
    private final Counter cursorStepCounter;
    /**
     * Counts packet ids handed to storeIds that matched no entry.
     */
    @NotNull
    private final Counter ackCounter;
    /**
     * Counts entries that storeIds marks uncounted because they were passed over before a match.
     */
    @NotNull
    private final Counter removedCounter;
    /**
     * Counts drops when the caller did not ask for drops to be reported.
     */
    @NotNull
    private final Counter discardCounter;

    @Inject
    ClientQueuePersistence(@NotNull PayloadReader payloadReader,
                           @NotNull ConfigReader configReader,
                           @NotNull final MetricsRegistry metricsRegistry,
                           @NotNull final PersistenceFolderProvider persistenceFolderProvider,
                           @NotNull final MetricRegistry registry,
                           @NotNull final PersistenceContext persistenceContext,
                           @NotNull DroppedMessageRegistry dropRegistry,
                           @NotNull MetricSet metricSet,
                           @NotNull ConfigContext configFlags) {

        // The base class reads the bucket count from the named setting and opens the buckets; the
        // constructor itself touches no store.
        super(
                configReader, metricsRegistry, persistenceFolderProvider, registry, persistenceContext,
                "persistence.bucket.count", true);

        retainedQueueSize = configReader.getInt("retained.queue-size");
        clientQos0Limit = configReader.getInt("qos0.memory-limit.per-client");
        sharedQos0Limit = configReader.getInt("shared-subscription.qos0.memory.limit.per-shared-subscription");
        consumerQos0Limit = configReader.getInt("extension-consumer.qos0.memory.limit.per-consumer");
        // Size bound and idle expiry, in seconds, for the cached scan start positions come from
        // configuration.
        sharedPacketIds = CacheBuilder.newBuilder()
                .maximumSize(configReader.getInt("shared-subscription.without-packet-id.max-size"))
                .expireAfterAccess(
                        configReader.getInt("shared-subscription.without-packet-id.expiry-seconds"), TimeUnit.SECONDS)
                .build();
        keyCodec = new EventsResult();
        config = configReader;
        dropReporter = dropRegistry;
        metrics = metricSet;
        flags = configFlags;
        refCounts = new ConcurrentHashMap<>();
        qos0Counts = new ConcurrentHashMap<>();
        payloadStore = payloadReader;
        inflight = new ConcurrentHashMap<>();
        qos0MemoryLimit = computeQos0MemoryLimit(configReader);
        clientCounts = new ConcurrentHashMap<>();
        sharedCounts = new ConcurrentHashMap<>();
        // A positive duration, in milliseconds, memoizes each statistics supplier so gauge reads
        // within that window reuse one pass over the maps; zero or less recomputes on every read.
        int cacheDuration = configReader.getInt("metrics.queue-size.cache.duration");
        if (cacheDuration > 0) {
            queueStatsSupplier = Suppliers.memoizeWithExpiration(
                    this::computeQueueStats, cacheDuration, TimeUnit.MILLISECONDS);
            memoryStatsSupplier = Suppliers.memoizeWithExpiration(
                    this::computeMemoryStats, cacheDuration, TimeUnit.MILLISECONDS);
            sharedStatsSupplier = Suppliers.memoizeWithExpiration(
                    this::computeSharedStats, cacheDuration, TimeUnit.MILLISECONDS);
        } else {
            queueStatsSupplier = this::computeQueueStats;
            memoryStatsSupplier = this::computeMemoryStats;
            sharedStatsSupplier = this::computeSharedStats;
        }
        // The gauges only capture lambdas here; they read the suppliers and counters each time
        // they are reported.
        registerSizeGauges(registry);
        registerCounterGauges(registry);
        cursorStepCounter = metrics.cursorStepsCounter();
        ackCounter = metrics.unassignedPacketIdCounter();
        removedCounter = metrics.uncountedPublishCounter();
        discardCounter = metrics.discardedQos0Counter();
        expiryManager = new MessageExpiryBuckets(configReader, registry);
    }

    /**
     * Sums refCounts over every bucket and queue, split by whether the queue key is shared, and
     * returns (total, non-shared, shared). In-memory QoS 0 messages are included because refCounts
     * holds them. Null maps and values are skipped so a gauge read never fails on them.
     */
    @NotNull
    private QueueSizes computeQueueStats() {
        long primary = 0;
        long shared = 0;
        for (final Map<TopicKey, AtomicInteger> counterMap : refCounts.values()) {
            if (counterMap == null) {
                continue;
            }
            for (final Map.Entry<TopicKey, AtomicInteger> entry : counterMap.entrySet()) {
                if (entry == null || entry.getValue() == null) {
                    continue;
                }
                int value = entry.getValue().get();
                if (entry.getKey().isShared()) {
                    shared += value;
                } else {
                    primary += value;
                }
            }
        }
        return new QueueSizes(primary + shared, primary, shared);
    }

    /**
     * Takes totalCount as the total and the sum of sharedCounts as the shared part; the primary
     * part is their difference. Example: totalCount 50 with shared counters 5 and 7 gives (50, 38,
     * 12). Only persisted counted entries enter this figure.
     */
    @NotNull
    private QueueSizes computeMemoryStats() {
        long primary = totalCount.get();
        long shared = 0;
        for (final AtomicInteger counter : sharedCounts.values()) {
            if (counter == null) {
                continue;
            }
            shared += counter.get();
        }
        return new QueueSizes(primary, primary - shared, shared);
    }

    /**
     * Counts the in-memory QoS 0 messages per bucket and queue, split into non-shared and shared,
     * and returns (total, non-shared, shared).
     */
    @NotNull
    private QueueSizes computeSharedStats() {
        long primary = 0;
        long shared = 0;
        for (final Map<TopicKey, LinkedList<InflightMessage>> messageMap : inflight.values()) {
            if (messageMap == null) {
                continue;
            }
            for (final Map.Entry<TopicKey, LinkedList<InflightMessage>> entry : messageMap.entrySet()) {
                if (entry == null || entry.getValue() == null) {
                    continue;
                }
                int count = entry.getValue().size();
                if (entry.getKey().isShared()) {
                    shared += count;
                } else {
                    primary += count;
                }
            }
        }
        return new QueueSizes(primary + shared, primary, shared);
    }

    /**
     * Divides the JVM's maximum heap by the configured divisor, falling back to 4 when the divisor
     * is below 1. Example: a 4 GiB maximum heap with divisor 8 gives 512 MiB; divisor 0 gives 1
     * GiB.
     */
    private long computeQos0MemoryLimit(@NotNull final ConfigReader crs) {
        final long maxMemory = Runtime.getRuntime().maxMemory();
        final int divisor = crs.getInt("qos0.memory-hard-limit.divisor");
        final long result;
        if (divisor < 1) {
            result = maxMemory / 4;
        } else {
            result = maxMemory / divisor;
        }
        logger.debug("{} allocated for qos 0 inflight messages", UiUtils.formatBytes(result));
        return result;
    }

    @NotNull
    @Override
    protected String getQueueName() {
        return QUEUE_NAME;
    }

    @NotNull
    @Override
    protected String getVersion() {
        return PERSISTENCE_VERSION;
    }

    /**
     * One value per key, so a put on an existing key replaces that entry in place; the code relies
     * on this to rewrite packet ids, uncounted marks and pubrels without moving entries in key
     * order.
     */
    @NotNull
    @Override
    protected StoreConfig getStoreConfig() {
        return StoreConfig.WITHOUT_DUPLICATES_WITH_PREFIXING;
    }

    @NotNull
    @Override
    protected Logger getLogger() {
        return logger;
    }

    /**
     * Runs once injection is complete; all start-up work is done by the base class.
     */
    @PostConstruct
    @Override
    protected void initialize() {
        super.initialize();
    }

    /**
     * Rebuilds every in-memory counter from the store. Each bucket is scanned in full in one
     * exclusive transaction; the loop relies on one queue's entries being adjacent in key order,
     * flushing a queue's counts when the key changes and once more after the last entry. On the
     * way it takes one payload reference per persisted publish, registers expiries again and
     * raises the codec's index counter above every index found.
     */
    @Override
    protected void loadQueues() {
        logger.debug("Initializing payload reference count and queue sizes for {} persistence.", QUEUE_NAME);
        // buckets is set up by the base class before this runs; failing here gives a clear message
        // instead of a NullPointerException in the loops below.
        Preconditions.checkNotNull(buckets, "Buckets must be initialized at this point");
        // Every bucket gets its three maps up front, so later lookups by bucket index never return
        // null; refCounts uses skip lists for ordered key iteration.
        for (int i = 0; i < buckets.length; i++) {
            inflight.put(i, new ConcurrentHashMap<>());
            refCounts.put(i, new ConcurrentSkipListMap<>());
            qos0Counts.put(i, new ConcurrentHashMap<>());
        }
        // Start value of the index counter; raised above every persisted index below
        final AtomicLong maxPacketId = new AtomicLong(4611686018427387903L);
        for (int k = 0; k < bucketCount; k++) {
            final int finalK = k;
            final Bucket bucket = this.buckets[finalK];
            // Exclusive, since shared entries that carry a packet id are rewritten during the
            // scan.
            bucket.getEnvironment().executeInExclusiveTransaction(txn -> {
                try (final Cursor cursor = bucket.getStore().openCursor(txn)) {
                    TopicKey previousKey = null;
                    int count = 0;
                    int qos0Count = 0;
                    while (cursor.getNext()) {
                        final ByteIterable keyBytes = cursor.getKey();
                        final TopicKey key = keyCodec.deserializeKey(keyBytes);
                        // If previous key is different than current key, we need to store it in the reference count map
                        if (previousKey == null || !previousKey.equals(key)) {
                            // A queue whose entries were all uncounted is not recorded by this
                            // flush, so it gets no refCounts key.
                            if (previousKey != null && count != 0) {
                                // The target map is chosen through ShardRouter from the queue id,
                                // not from the bucket being scanned.
                                refCounts.get(ShardRouter.getBucketIndex(previousKey.getQueueId(), getBucketCount()))
                                        .put(previousKey, new AtomicInteger(count));
                                totalCount.addAndGet(count);
                                // The flagged count is recorded only when it is non-zero.
                                if (qos0Count != 0) {
                                    qos0Counts.get(ShardRouter.getBucketIndex(previousKey.getQueueId(), getBucketCount()))
                                            .put(previousKey, new AtomicInteger(qos0Count));
                                    this.qos0Count.addAndGet(qos0Count);
                                }
                            }
                            count = 0;
                            qos0Count = 0;
                        }
                        previousKey = key;
                        final Message2 message = keyCodec.deserializeValue(cursor.getValue());
                        boolean skip = false;
                        if (message instanceof PublishMessage) {
                            // Only publish indexes raise the counter; pubrel entries are not
                            // considered.
                            final long packetId = keyCodec.readIndex(keyBytes);
                            // If the largest publish index found is N, the counter ends at N + 1;
                            // indexes below the start value leave it unchanged.
                            if (maxPacketId.get() <= packetId) {
                                maxPacketId.set(packetId + 1);
                            }
                            final PublishMessage publish = (PublishMessage) message;
                            if (key.isShared() && publish.getPacketIdentifier() != 0) {
                                // Shared queue entries are stored with packet identifier 0 again
                                bucket.getStore()
                                        .put(txn, keyBytes,
                                                keyCodec.withPacketId(cursor.getValue(), 0));
                            }
                            // Each persisted publish holds one payload reference; rebuilding them
                            // here lets the later release on delivery, acknowledgement or discard
                            // balance out.
                            payloadStore.incrementReferences(publish.getUniqueId());
                            trackExpiry(key.getQueueId(), key.isShared(), packetId, publish, finalK);
                            // Uncounted entries still take a payload reference and an expiry slot,
                            // but add to no counter.
                            skip = keyCodec.isUncounted(cursor.getValue());
                        }
                        if (!skip) {
                            count += 1;
                            // Flagged entries count toward qos0Counts; unflagged shared entries
                            // toward their subscription's sharedCounts value.
                            if (keyCodec.isRetained(cursor.getValue())) {
                                qos0Count += 1;
                            } else {
                                if (key.isShared()) {
                                    clientCounter(key.getQueueId()).incrementAndGet();
                                }
                            }
                        }
                    }
                    // Flushes the last queue seen in this bucket. Unlike the flush above, it also
                    // runs when count is 0, and it only puts when the key has no counter yet.
                    if (previousKey != null) {
                        if (refCounts.get(ShardRouter.getBucketIndex(previousKey.getQueueId(), getBucketCount())).get(previousKey) == null) {
                            refCounts.get(ShardRouter.getBucketIndex(previousKey.getQueueId(), getBucketCount()))
                                    .put(previousKey, new AtomicInteger(count));
                            totalCount.addAndGet(count);
                        }
                        if (qos0Counts.get(ShardRouter.getBucketIndex(previousKey.getQueueId(), getBucketCount())).get(previousKey) == null) {
                            qos0Counts.get(ShardRouter.getBucketIndex(previousKey.getQueueId(), getBucketCount()))
                                    .put(previousKey, new AtomicInteger(qos0Count));
                            this.qos0Count.addAndGet(qos0Count);
                        }
                    }
                }
            });
        }
        // Set once after all buckets, so the counter starts past every index found in any bucket.
        keyCodec.nextIndex().set(maxPacketId.get());
    }

    /**
     * Registers the queue-size gauges against the statistics suppliers and counters.
     * MetricRegistry.register throws when a name is already taken, so each gauge is added only if
     * absent and the first registration wins.
     */
    private void registerSizeGauges(final MetricRegistry registry) {
        final String totalQueueSize = MetricNames.TOTAL_QUEUE_SIZE.metricName();
        final String totalPrimaryQueueSize = MetricNames.TOTAL_PRIMARY_QUEUE_SIZE.metricName();
        final String totalSharedQueueSize = MetricNames.TOTAL_SHARED_QUEUE_SIZE.metricName();
        final String totalMemoryQueueSize = MetricNames.TOTAL_MEMORY_QUEUE_SIZE.metricName();
        final String totalPrimaryMemoryQueueSize = MetricNames.TOTAL_PRIMARY_MEMORY_QUEUE_SIZE.metricName();
        final String totalSharedMemoryQueueSize = MetricNames.TOTAL_SHARED_MEMORY_QUEUE_SIZE.metricName();
        final String inflightCount = MetricNames.INFLIGHT_COUNT.metricName();
        final String inflightQos0Count = MetricNames.INFLIGHT_QOS0_COUNT.metricName();
        final String queuedCount = MetricNames.QUEUED_COUNT.metricName();
        final String queuedPrimaryCount = MetricNames.QUEUED_PRIMARY_COUNT.metricName();
        final String queuedSharedCount = MetricNames.QUEUED_SHARED_COUNT.metricName();
        if (!registry.getNames().contains(totalQueueSize)) {
            registry.register(totalQueueSize, (Gauge<Long>) () -> totalCount.get());
        }
        if (!registry.getNames().contains(totalPrimaryQueueSize)) {
            registry.register(totalPrimaryQueueSize, (Gauge<Long>) () -> {
                return queueStatsSupplier.get().getTotal();
            });
        }
        if (!registry.getNames().contains(totalSharedQueueSize)) {
            registry.register(totalSharedQueueSize, (Gauge<Long>) () -> {
                return sharedStatsSupplier.get().getTotal();
            });
        }
        if (!registry.getNames().contains(totalMemoryQueueSize)) {
            registry.register(totalMemoryQueueSize, (Gauge<Long>) () -> {
                return memoryStatsSupplier.get().getPrimary();
            });
        }
        if (!registry.getNames().contains(totalPrimaryMemoryQueueSize)) {
            registry.register(totalPrimaryMemoryQueueSize, (Gauge<Long>) () -> {
                return queueStatsSupplier.get().getPrimary();
            });
        }
        if (!registry.getNames().contains(totalSharedMemoryQueueSize)) {
            registry.register(totalSharedMemoryQueueSize, (Gauge<Long>) () -> {
                return sharedStatsSupplier.get().getPrimary();
            });
        }
        if (!registry.getNames().contains(inflightCount)) {
            registry.register(inflightCount, (Gauge<Long>) () -> qos0Count.get());
        }
        if (!registry.getNames().contains(inflightQos0Count)) {
            registry.register(inflightQos0Count, (Gauge<Long>) () -> sumQos0Counts());
        }
        if (!registry.getNames().contains(queuedCount)) {
            registry.register(queuedCount, (Gauge<Long>) () -> {
                return memoryStatsSupplier.get().getSecondary();
            });
        }
        if (!registry.getNames().contains(queuedPrimaryCount)) {
            registry.register(queuedPrimaryCount, (Gauge<Long>) () -> {
                return queueStatsSupplier.get().getSecondary();
            });
        }
        if (!registry.getNames().contains(queuedSharedCount)) {
            registry.register(queuedSharedCount, (Gauge<Long>) () -> {
                return sharedStatsSupplier.get().getSecondary();
            });
        }
    }

    /**
     * Same absent-only registration for in-memory byte usage, its limit and the two drop counters.
     */
    private void registerCounterGauges(final MetricRegistry registry) {
        final String qos0ClientMemory = MetricNames.QOS0_CLIENT_MEMORY.metricName();
        final String qos0MemoryLimit = MetricNames.QOS0_MEMORY_LIMIT.metricName();
        final String clientDrops = MetricNames.CLIENT_DROPS.metricName();
        final String consumerDrops = MetricNames.CONSUMER_DROPS.metricName();
        if (!registry.getNames().contains(qos0ClientMemory)) {
            registry.register(qos0ClientMemory, (Gauge<Long>) () -> qos0Bytes.get());
        }
        if (!registry.getNames().contains(qos0MemoryLimit)) {
            // The limit is fixed at construction, so this gauge reports a constant.
            registry.register(qos0MemoryLimit, (Gauge<Long>) () -> this.qos0MemoryLimit);
        }
        if (!registry.getNames().contains(clientDrops)) {
            registry.register(clientDrops, (Gauge<Long>) () -> clientDropCount.get());
        }
        if (!registry.getNames().contains(consumerDrops)) {
            registry.register(consumerDrops, (Gauge<Long>) () -> consumerDropCount.get());
        }
    }

    /**
     * Sums qos0Counts over all buckets on every read, without caching, skipping null maps and
     * values.
     */
    private long sumQos0Counts() {
        long sum = 0;
        for (final Map<TopicKey, AtomicInteger> counter : qos0Counts.values()) {
            if (counter == null) {
                continue;
            }
            for (final AtomicInteger value : counter.values()) {
                if (value == null) {
                    continue;
                }
                sum += value.get();
            }
        }
        return sum;
    }

    /**
     * Shorthand for addPublishWithSource with fromOutgoingReceiver true, so the value is written
     * through serializePublish rather than with a sender.
     */
    @Override
    public boolean addPublish(@NotNull String queueId,
                              boolean shared,
                              @NotNull PublishMessage publish,
                              long bufferSize,
                              @NotNull ConnectionRegistry.ConnectionEntry strategy,
                              boolean countDrops,
                              boolean qos0,
                              int bucketIndex,
                              int queuedCount) {
        return addPublishWithSource(queueId, shared, publish, bufferSize, strategy, countDrops, qos0,
                bucketIndex, queuedCount, true, null);
    }

    /**
     * Adds one publish to the end of a queue and returns whether it was kept. QoS 0 goes to memory
     * through offerInflight; anything else is checked against one limit, then written under a
     * fresh key in its own transaction and tracked for expiry. When the limit is hit,
     * enqueueOrDiscard either drops the new message or evicts the first counted entry without a
     * packet id that has the same flag.
     */
    @Override
    public boolean addPublishWithSource(@NotNull String queueId,
                                        boolean shared,
                                        @NotNull PublishMessage publish,
                                        long bufferSize,
                                        @NotNull ConnectionRegistry.ConnectionEntry strategy,
                                        boolean countDrops,
                                        boolean qos0,
                                        int bucketIndex,
                                        int queuedCount,
                                        boolean fromOutgoingReceiver,
                                        @Nullable String decodedTo) {
        Preconditions.checkNotNull(queueId, "Queue ID must not be null");
        Preconditions.checkNotNull(publish, "Publish must not be null");
        Preconditions.checkNotNull(strategy, "Strategy must not be null");
        // Counter maps and in-memory lists are plain collections updated without locks; this
        // asserts the caller runs on the writer thread.
        ThreadGuard.assertThread("single-writer");
        final TopicKey key = new TopicKey(queueId, shared);
        // QoS 0 never touches the store, and qos0 becomes the in-memory entry's flag.
        if (publish.getQoS() == Qos.AT_MOST_ONCE) {
            final InflightMessage inflight = new InflightMessage(publish, qos0);
            return offerInflight(key, inflight, countDrops, bucketIndex);
        }
        final Bucket bucket = this.buckets[bucketIndex];
        final AtomicInteger refCount = refCount(key, bucketIndex);
        final AtomicInteger qos0Count = qos0Counter(key, bucketIndex);
        // Persisted unflagged entries: refCount also holds in-memory and flagged entries, so both
        // are subtracted. Example: refCount 10, 3 in memory and 2 flagged give 5; with bufferSize
        // 5 a non-shared unflagged add takes the full-queue path.
        final int stored = refCount.get() - inflightSize(key, bucketIndex) - qos0Count.get();
        // Branch order decides the limit: an unflagged non-shared add only checks bufferSize, a
        // flagged add only retainedQueueSize, an unflagged shared add only the caller's
        // queuedCount.
        if (!qos0 && !shared && stored >= bufferSize) {
            if (enqueueOrDiscard(
                    queueId, shared, qos0, publish, strategy, countDrops, key, bucketIndex)) {
                return false;
            }
        } else if (qos0 && qos0Count.get() >= retainedQueueSize) {
            if (enqueueOrDiscard(
                    queueId, shared, qos0, publish, strategy, countDrops, key, bucketIndex)) {
                return false;
            }
        } else if (shared && queuedCount >= bufferSize) {
            if (enqueueOrDiscard(
                    queueId, shared, qos0, publish, strategy, countDrops, key, bucketIndex)) {
                return false;
            }
        } else {
            // Counts rise only when no limit was hit; after an eviction the evicted entry's counts
            // stand for the new one, since evictQueued deletes without lowering them.
            incrementCounts(key, bucketIndex, qos0);
        }
        // Topics starting with $expired/, $dropped/ or $dead/ are tallied only when countDrops is
        // set.
        if (countDrops) {
            countDiscardReason(publish.getTopic());
        }
        // A fresh key for this queue; readIndex below recovers its index for the expiry index.
        final ByteIterable bucketKey = this.keyCodec.serializeNewKey(key);
        final ByteIterable bucketValue;
        if (fromOutgoingReceiver) {
            bucketValue = this.keyCodec.serializePublish(publish, qos0, false);
        } else {
            bucketValue = this.keyCodec.serializePublishWithSender(publish, decodedTo, qos0, false);
        }
        // A single put, done in a plain transaction rather than an exclusive one.
        bucket.getEnvironment().executeInTransaction(txn -> bucket.getStore().put(txn, bucketKey, bucketValue));
        DashboardEvents.record(DashboardEvents.QUEUE_UPDATE);
        trackExpiry(queueId, key.isShared(), this.keyCodec.readIndex(bucketKey), publish, bucketIndex);
        return true;
    }

    /**
     * Handles a full queue and returns true when the new message must not be stored. With the
     * DISCARD strategy the new message is dropped; otherwise the first counted entry without a
     * packet id and with the same flag is evicted in its own exclusive transaction, and only if
     * none exists is the new message dropped. Dropping reports the drop and releases the new
     * message's payload reference.
     */
    private boolean enqueueOrDiscard(@NotNull final String id,
                                     final boolean shared,
                                     final boolean qos0,
                                     @NotNull final PublishMessage publish,
                                     @NotNull final ConnectionRegistry.ConnectionEntry strategy,
                                     final boolean count,
                                     @NotNull final TopicKey key,
                                     final int bucketIndex) {
        if (strategy == ConnectionRegistry.ConnectionEntry.DISCARD) {
            discardMessage(publish, shared, count, id);
            return true;
        }
        final boolean offered = evictQueuedExclusive(bucketIndex, key, qos0, count);
        if (!offered) {
            discardMessage(publish, shared, count, id);
            return true;
        }
        return false;
    }

    /**
     * Adds a batch to a non-shared queue and returns the messages kept. QoS 0 messages go to
     * memory one by one; the rest are written in one exclusive transaction, each checked against a
     * limit as in addPublishWithSource. The result lists the kept in-memory messages first and the
     * stored ones after, so for a mixed batch its order differs from the batch's order.
     */
    @NotNull
    @Override
    @Labeled
    public List<PublishMessage> pollPublishes(@NotNull String id,
                                              @NotNull List<PublishMessage> batch,
                                              long limit,
                                              @NotNull ConnectionRegistry.ConnectionEntry strategy,
                                              boolean shared, boolean count,
                                              int bucketIndex) {
        Preconditions.checkNotNull(id, "Queue ID must not be null");
        Preconditions.checkNotNull(batch, "Publishes must not be null");
        Preconditions.checkNotNull(strategy, "Strategy must not be null");
        ThreadGuard.assertThread("single-writer");
        // The key is always non-shared here, whatever the shared argument says.
        final TopicKey key = new TopicKey(id, false);
        final ImmutableList.Builder<PublishMessage> result = ImmutableList.builder();
        final ImmutableList.Builder<PublishMessage> toStore = ImmutableList.builder();
        for (final PublishMessage message : batch) {
            if (message.getQoS() == Qos.AT_MOST_ONCE) {
                final InflightMessage inflight = new InflightMessage(message, count);
                if (offerInflight(key, inflight, shared, bucketIndex)) {
                    result.add(message);
                }
            } else {
                toStore.add(message);
            }
        }
        final Bucket bucket = this.buckets[bucketIndex];
        final AtomicInteger refCount = refCount(key, bucketIndex);
        final AtomicInteger qos0Count = qos0Counter(key, bucketIndex);
        // Read once before the transaction, while refCount and qos0Count are read again per
        // message, so each stored message raises the computed size for the next one. Example:
        // limit 3 with 2 stored: the first message is stored, the second finds 3 and takes the
        // full-queue path.
        final int inflightSize = inflightSize(key, bucketIndex);
        // One exclusive transaction for the whole stored part of the batch, so its writes commit
        // together.
        bucket.getEnvironment().executeInExclusiveTransaction(txn -> {
            for (final PublishMessage publish : toStore.build()) {
                final int stored = refCount.get() - inflightSize - qos0Count.get();
                if (stored >= limit && !count) {
                    if (strategy == ConnectionRegistry.ConnectionEntry.DISCARD) {
                        discardMessage(publish, false, shared, id);
                        continue;
                    } else {
                        final boolean evicted = evictQueued(bucketIndex, key, count, shared, txn);
                        if (!evicted) {
                            discardMessage(publish, false, shared, id);
                            continue;
                        }
                    }
                } else if (qos0Count.get() >= retainedQueueSize && count) {
                    if (strategy == ConnectionRegistry.ConnectionEntry.DISCARD) {
                        discardMessage(publish, false, shared, id);
                        continue;
                    } else {
                        final boolean evicted = evictQueued(bucketIndex, key, count, shared, txn);
                        if (!evicted) {
                            discardMessage(publish, false, shared, id);
                            continue;
                        }
                    }
                } else {
                    incrementCounts(key, bucketIndex, count);
                }
                if (shared) {
                    countDiscardReason(publish.getTopic());
                }
                final ByteIterable keyBytes = keyCodec.serializeNewKey(key);
                final ByteIterable valueBytes = keyCodec.serializePublish(publish, count, false);
                bucket.getStore().put(txn, keyBytes, valueBytes);
                trackExpiry(id, key.isShared(), this.keyCodec.readIndex(keyBytes), publish, bucketIndex);
                DashboardEvents.record(DashboardEvents.QUEUE_UPDATE);
                // Messages stored after an eviction are also returned, since the eviction left
                // room for them.
                result.add(publish);
            }
        });
        return result.build();
    }

    /**
     * Moves a shared queue's cached scan start back to packetId when that is earlier, so the next
     * scan revisits the entry there. Example: cached 40 and packetId 35 store 35; packetId 50
     * leaves 40.
     */
    private void keepMinPacketId(@NotNull String queue, @NotNull Long packetId) {
        final Long stored = sharedPacketIds.getIfPresent(queue);
        if (stored == null || stored > packetId) {
            sharedPacketIds.put(queue, packetId);
        }
    }

    /**
     * Moves the cached scan start forward only. scanCursor calls it with the first unassigned
     * entry it reaches, so later scans skip the assigned entries before that point.
     */
    private void keepMaxPacketId(@NotNull String queue, @NotNull Long packetId) {
        final Long stored = sharedPacketIds.getIfPresent(queue);
        if (stored == null || stored < packetId) {
            sharedPacketIds.put(queue, packetId);
        }
    }

    /**
     * Appends a QoS 0 publish to the queue's in-memory list unless a memory limit is hit. On
     * rejection the publish's payload reference is released, since no entry will hold it. On
     * acceptance it raises refCount, the node-wide bytes and the client's bytes, and tracks its
     * expiry under index 0, the index every in-memory entry uses.
     */
    @Labeled
    private boolean offerInflight(
            @NotNull TopicKey key, @NotNull InflightMessage inflight,
            boolean countDrops, int bucketIndex) {
        final PublishMessage publish = inflight.publish;
        // Limits are compared with usage before this message is added, so the message that crosses
        // a limit is still accepted and only the next one is refused.
        if (exceedsLimit(key, publish, key.getQueueId(), countDrops)) {
            payloadStore.decrementReferences(publish.getUniqueId());
            return false;
        } else {
            if (countDrops) {
                countDiscardReason(publish.getTopic());
            }
            getOrCreateInflight(key, bucketIndex).add(inflight);
            refCount(key, bucketIndex).incrementAndGet();
            adjustQos0Memory(publish.getEstimatedSize());
            adjustClientCount(key, publish.getEstimatedSize());
            trackExpiry(key.getQueueId(), key.isShared(), 0, publish, bucketIndex);
            DashboardEvents.record(DashboardEvents.QUEUE_UPDATE);
            return true;
        }
    }

    /**
     * Decides whether an in-memory message must be refused, reporting the drop to dropReporter
     * when countDrops is set and to discardCounter otherwise. The node-wide byte limit comes first
     * for both kinds of queue. Shared queues are then checked per shared-subscription prefix
     * against the consumer# or shared cap, other queues per client id against the client cap.
     * Example: client cap 1000, usage 990, 200-byte message: accepted since 990 < 1000, usage
     * becomes 1214, and the next message is refused.
     */
    private boolean exceedsLimit(
            @NotNull TopicKey key, @NotNull PublishMessage publish, @NotNull String id, boolean countDrops) {
        final long allMessagesOccupied = qos0Bytes.get();
        if (key.isShared()) {
            if (allMessagesOccupied >= qos0MemoryLimit) {
                if (countDrops) {
                    dropReporter.sharedQos0MemoryExceeded(id, publish, allMessagesOccupied, qos0MemoryLimit);
                } else {
                    discardCounter.inc();
                }
                return true;
            } else {
                final String strippedId = sharedSubscriptionPrefix(id);
                // The prefix runs up to and including the last NUL, so every queue id with the
                // same prefix draws on one budget.
                final AtomicInteger count = clientCounts.get(strippedId);
                final int localLimit;
                if (strippedId.startsWith("consumer#")) {
                    localLimit = consumerQos0Limit;
                } else {
                    localLimit = sharedQos0Limit;
                }
                // A prefix with no recorded bytes is never refused here.
                if (count != null && count.get() >= localLimit) {
                    consumerDropCount.incrementAndGet();
                    if (countDrops) {
                        dropReporter.sharedQos0MemoryExceeded(id, publish, count.get(), localLimit);
                    } else {
                        discardCounter.inc();
                    }
                    return true;
                }
            }
        } else {
            if (allMessagesOccupied >= qos0MemoryLimit) {
                if (countDrops) {
                    dropReporter.qos0MemoryExceeded(id, publish, allMessagesOccupied, qos0MemoryLimit);
                } else {
                    discardCounter.inc();
                }
                return true;
            }
            final AtomicInteger count = clientCounts.get(id);
            if (count != null && count.get() >= clientQos0Limit) {
                clientDropCount.incrementAndGet();
                if (countDrops) {
                    dropReporter.qos0MemoryExceeded(id, publish, count.get(), clientQos0Limit);
                } else {
                    discardCounter.inc();
                }
                return true;
            }
        }
        return false;
    }

    /**
     * Routes a drop to the matching report: consumer# ids and other ids when shared, queueFull
     * when not; with countDrops false only discardCounter moves.
     */
    private void reportDropped(
            @NotNull PublishMessage publish, boolean shared, boolean countDrops, @NotNull String id) {
        if (!countDrops) {
            discardCounter.inc();
            return;
        }
        if (shared) {
            if (id.startsWith("consumer#")) {
                dropReporter.consumerQueueFull(id, publish);
            } else {
                dropReporter.sharedQueueFull(id, publish);
            }
        } else {
            dropReporter.queueFull(id, publish);
        }

    }

    /**
     * Applies a size change plus ENTRY_OVERHEAD in the direction of the change: +100 adds 124,
     * -100 subtracts 124. A change of zero takes the positive branch and adds ENTRY_OVERHEAD.
     */
    private void adjustQos0Memory(int sizeDiff) {
        if (sizeDiff < 0) {
            qos0Bytes.addAndGet(sizeDiff - ENTRY_OVERHEAD);
        } else {
            qos0Bytes.addAndGet(sizeDiff + ENTRY_OVERHEAD);
        }
    }

    /**
     * Applies the same signed size-plus-overhead change to the budget of the queue's client, or of
     * its shared-subscription prefix. A missing entry with a negative change starts at 0 and is
     * then removed. Once a budget reaches zero or less the entry is dropped, so clientCounts only
     * holds ids that have bytes in memory. Example: adding 100 gives 124, removing 100 gives 0 and
     * the entry is removed.
     */
    @VisibleForTesting
    void adjustClientCount(@NotNull TopicKey key, int sizeDiff) {
        final String id;
        if (key.isShared()) {
            id = sharedSubscriptionPrefix(key.getQueueId());
        } else {
            id = key.getQueueId();
        }
        final AtomicInteger newCount = clientCounts.compute(id, (clientId, count) -> {
            if (count == null) {
                if (sizeDiff < 0) {
                    return new AtomicInteger(0);
                } else {
                    return new AtomicInteger(sizeDiff + ENTRY_OVERHEAD);
                }
            } else {
                if (sizeDiff < 0) {
                    count.addAndGet(sizeDiff - ENTRY_OVERHEAD);
                } else {
                    count.addAndGet(sizeDiff + ENTRY_OVERHEAD);
                }
                return count;
            }
        });
        if (newCount.get() <= 0) {
            clientCounts.remove(id);
        }
    }

    /**
     * Cuts the id right after its last NUL, keeping the NUL; an id without one is returned whole.
     * Example: g, NUL, c1 gives g followed by NUL.
     */
    @NotNull
    private static String sharedSubscriptionPrefix(@NotNull final String id) {
        final int indexOf = id.lastIndexOf("\0");
        if (indexOf < 0) {
            return id;
        }
        return id.substring(0, indexOf + 1);
    }

    /**
     * Runs evictQueued in its own exclusive transaction for callers that hold none.
     */
    private boolean evictQueuedExclusive(int bucketIndex, @NotNull TopicKey key, boolean qos0, boolean count) {
        final Bucket bucket = this.buckets[bucketIndex];
        return bucket.getEnvironment().computeInExclusiveTransaction(txn -> evictQueued(bucketIndex, key, qos0, count, txn));
    }

    /**
     * Deletes the first counted entry without a packet id whose flag equals qos0, and reports
     * whether one was found. The scan runs in skip-to-unassigned mode, so entries that already
     * carry a packet id are never evicted. The victim is reported as dropped, its payload
     * reference released and its expiry untracked, but counts are not lowered, because the caller
     * stores a replacement without raising them.
     */
    private boolean evictQueued(int bucketIndex, @NotNull TopicKey key, boolean qos0, boolean count,
                                @NotNull Transaction txn) {
        final AtomicBoolean result = new AtomicBoolean();
        try (final Cursor cursor = this.buckets[bucketIndex].getStore().openCursor(txn)) {
            scanFromStart(cursor, key, true, () -> {
                final ByteIterable valueBytes = cursor.getValue();
                // Entries with the other flag are passed over, which keeps flagged and unflagged
                // limits apart.
                if (qos0 && !keyCodec.isRetained(valueBytes) ||
                        !qos0 && keyCodec.isRetained(valueBytes)) {
                    return true;
                }
                final PublishMessage publish = (PublishMessage) keyCodec.deserializeValue(valueBytes);
                discardMessage(publish, key.isShared(), count, key.getQueueId());
                untrackExpiry(key.getQueueId(), key.isShared(), keyCodec.readIndex(cursor.getKey()), publish, bucketIndex);
                cursor.deleteCurrent();
                result.set(true);
                // Stops after one eviction.
                return false;
            });
        }
        return result.get();
    }

    /**
     * Reports one drop and releases the publish's payload reference.
     */
    private void discardMessage(@NotNull PublishMessage publish, boolean qos0, boolean count, @NotNull String id) {
        reportDropped(publish, qos0, count, id);
        payloadStore.decrementReferences(publish.getUniqueId());
    }

    /**
     * Takes the next messages to send from a queue, up to one per id in ids and until their
     * estimated sizes exceed limit. Persisted entries without a packet id get the next id from ids
     * and are rewritten; entries whose packet id is in ids are returned again with the flag set.
     * After each visited persisted entry one in-memory message is taken too, so the two kinds
     * interleave. Expired entries go to visitor instead of the result.
     */
    @NotNull
    @Override
    public ImmutableList<ValueWithFlag> pollByIds(@NotNull String id, boolean shared,
                                                  @NotNull ImmutableIntArray ids, long limit,
                                                  @Nullable String ownId, int bucketIndex,
                                                  @NotNull EntryVisitor visitor) {
        Preconditions.checkNotNull(id, "Queue ID must not be null");
        Preconditions.checkNotNull(ids, "Packet IDs must not be null");
        ThreadGuard.assertThread("single-writer");
        final TopicKey key = new TopicKey(id, shared);
        final AtomicInteger refCount = refCount(key, bucketIndex);
        // Nothing counted in the queue, so no scan is needed.
        if (refCount.get() == 0) {
            return ImmutableList.of();
        }
        final LinkedList<InflightMessage> inflight = getOrCreateInflight(key, bucketIndex);
        // Every counted entry is in memory, so the store is not scanned at all.
        if (refCount.get() == inflight.size()) {
            final ImmutableList.Builder<ValueWithFlag> result = ImmutableList.builder();
            int ii = 0;
            // Expired messages do not advance ii and so use up no id; the loop ends when ids are
            // covered or the list is empty.
            while (ii < ids.length()) {
                final PublishMessage next = pollInflight(key, bucketIndex);
                final long remainingExpiry = ExpiryCalculator.remainingExpiry(next);
                if (remainingExpiry == 0L) {
                    // In-memory entries report index 0 to the visitor.
                    visitor.accept(key, 0L, next);
                } else {
                    next.setRemainingExpiry(remainingExpiry);
                    result.add(new ValueWithFlag(next, false));
                    ii += 1;
                }
                if (inflight.isEmpty()) {
                    break;
                }
            }
            return result.build();
        }
        final Bucket bucket = this.buckets[bucketIndex];
        // Exclusive, since entries are rewritten with packet ids or marked uncounted.
        return bucket.getEnvironment().computeInExclusiveTransaction(txn -> {
            try (Cursor cursor = bucket.getStore().openCursor(txn)) {
                final int requiredPublishes = ids.length();
                final int[] eligibleMessages = new int[]{0};
                final int[] soFar = new int[]{0};
                final int[] totalSize = new int[]{0};
                final ImmutableList.Builder<ValueWithFlag> result = ImmutableList.builder();
                // Shared queues use the skip-to-unassigned mode from the cached start; non-shared
                // queues are scanned from their first entry.
                scanFromStart(cursor, key, shared, () -> {
                    final ByteIterable keyBytes = cursor.getKey();
                    final ByteIterable valueBytes = cursor.getValue();
                    final Message2 m = keyCodec.deserializeValue(valueBytes);
                    // Pubrels stay in place and are never returned here.
                    if (m instanceof MessageWrapper) {
                        return true;
                    }
                    final PublishMessage publish = (PublishMessage) m;
                    final boolean qos0 = keyCodec.isRetained(valueBytes);
                    boolean own = false;
                    // An entry that already has a packet id is returned only when that id was
                    // passed again; otherwise it is skipped.
                    if (publish.getPacketIdentifier() != 0) {
                        if (!ids.contains(publish.getPacketIdentifier())) {
                            return true;
                        } else {
                            own = true;
                        }
                    }
                    final long remainingExpiry = ExpiryCalculator.remainingExpiry(publish);
                    // An expired entry without a matching id is marked uncounted and handed to the
                    // visitor but stays in the store; entries whose id was passed are returned
                    // even when expired.
                    if (remainingExpiry == 0L && !own) {
                        if (!keyCodec.isUncounted(valueBytes)) {
                            bucket.getStore().put(txn, keyBytes, keyCodec.markUncounted(valueBytes));
                            decrementCounts(key, bucketIndex, qos0);
                        }
                        final long packetId = keyCodec.readIndex(keyBytes);
                        untrackExpiry(key.getQueueId(), key.isShared(), packetId, publish, bucketIndex);
                        visitor.accept(key, packetId, publish);
                    } else {
                        if (!own) {
                            // soFar counts only persisted results and never exceeds
                            // eligibleMessages, which stays below ids.length() while scanning, so
                            // the index is in range. Example: ids 5, 6, 7, stored entries A and B
                            // without ids and one in-memory M: A gets 5, M follows, B gets 6 and
                            // the scan stops at three.
                            final int packetId = ids.get(soFar[0]);
                            assignPacketId(packetId, publish, ownId, keyBytes, valueBytes, bucket, txn, qos0);
                        }
                        publish.setRemainingExpiry(remainingExpiry);
                        // Payloads not held in the decoded entry are loaded from payloadStore.
                        if (publish.getPayload() == null) {
                            publish.setPayload(payloadStore.loadPayload(publish.getUniqueId()));
                        }
                        result.add(new ValueWithFlag(publish, own));
                        soFar[0] += 1;
                        eligibleMessages[0] += 1;
                        totalSize[0] += publish.getEstimatedSize();
                        // The budgets are checked after adding, so the last message may push the
                        // size past limit.
                        if (eligibleMessages[0] == requiredPublishes || totalSize[0] > limit) {
                            return false;
                        }
                    }
                    // Also reached after an expired persisted entry, so in-memory messages keep
                    // being taken even while stored ones expire.
                    if (!inflight.isEmpty()) {
                        // Add payloads with PacketID = 0
                        final PublishMessage next = pollInflight(key, bucketIndex);
                        final long inflightExpiry = ExpiryCalculator.remainingExpiry(next);
                        if (inflightExpiry == 0L) {
                            visitor.accept(key, 0L, next);
                        } else {
                            next.setRemainingExpiry(inflightExpiry);
                            result.add(new ValueWithFlag(next, false));
                            eligibleMessages[0] += 1;
                            totalSize[0] += next.getEstimatedSize();
                        }
                    }
                    // Scanning continues while both the count and the size budget hold.
                    return eligibleMessages[0] != requiredPublishes && totalSize[0] <= limit;
                });
                return result.build();
            }
        });
    }

    /**
     * Removes and returns the oldest in-memory message of a queue, undoing every counter
     * offerInflight raised and releasing its payload reference. The list must not be empty, since
     * get(0) would throw. A new PublishMessage built from the removed one is returned.
     */
    @NotNull
    private PublishMessage pollInflight(@NotNull TopicKey key, int bucketIndex) {
        final LinkedList<InflightMessage> inflight = getOrCreateInflight(key, bucketIndex);
        final PublishMessage next = inflight.get(0).publish;
        inflight.remove(0);
        refCount(key, bucketIndex).decrementAndGet();
        adjustQos0Memory(-1 * next.getEstimatedSize());
        adjustClientCount(key, -1 * next.getEstimatedSize());
        payloadStore.decrementReferences(next.getUniqueId());
        untrackExpiry(key.getQueueId(), key.isShared(), 0L, next, bucketIndex);
        return new PublishMessage(next);
    }

    /**
     * Collects a queue's entries that already have packet ids, in key order, for sending again:
     * publishes with the duplicate flag set, and pubrels. The scan stops at the first counted
     * entry without a packet id, after limit entries, or once the sizes exceed bufferSize. Expired
     * publishes and, when enabled, expired pubrels are taken out on the way.
     */
    @NotNull
    @Override
    public ImmutableList<Message2> pollRange(@NotNull String clientId, boolean isShared,
                                             int limit, long bufferSize, int bucketIndex,
                                             @NotNull EntryVisitor visitor) {
        Preconditions.checkNotNull(clientId, "client id must not be null");
        ThreadGuard.assertThread("single-writer");
        final TopicKey queueKey = new TopicKey(clientId, isShared);
        final Bucket bucket = this.buckets[bucketIndex];
        return bucket.getEnvironment().computeInExclusiveTransaction(txn -> {
            try (Cursor cursor = bucket.getStore().openCursor(txn)) {
                final int[] soFar = new int[]{0};
                final int[] totalSize = new int[]{0};
                final ImmutableList.Builder<Message2> result = ImmutableList.builder();
                scanFromStart(cursor, queueKey, false, () -> {
                    final ByteIterable keyBytes = cursor.getKey();
                    final ByteIterable valueBytes = cursor.getValue();
                    final Message2 decodedMessage = keyCodec.deserializeValue(valueBytes);
                    final boolean qos0 = keyCodec.isRetained(valueBytes);
                    // Uncounted entries without a packet id are skipped; the first counted one
                    // ends the scan.
                    if (decodedMessage.getPacketIdentifier() == 0) {
                        return keyCodec.isUncounted(valueBytes);
                    } else if (decodedMessage instanceof PublishMessage) {
                        final PublishMessage publish = (PublishMessage) decodedMessage;
                        // QoS 2 publishes are exempt from expiry unless
                        // publish.expire-inflight-messages is set.
                        final boolean own = publish.getQoS() == Qos.EXACTLY_ONCE;
                        final long remainingExpiry = ExpiryCalculator.remainingExpiry(publish);
                        // Expired publishes are marked uncounted but kept, so later scans skip
                        // them; already uncounted ones are passed over without reporting them
                        // again.
                        if (remainingExpiry == 0L && (!own || expireInflightMessages())) {
                            if (keyCodec.isUncounted(valueBytes)) {
                                return true;
                            }
                            decrementCounts(queueKey, bucketIndex, qos0);
                            bucket.getStore().put(txn, keyBytes, keyCodec.markUncounted(valueBytes));
                            final long packetId = keyCodec.readIndex(keyBytes);
                            untrackExpiry(queueKey.getQueueId(), queueKey.isShared(), packetId, publish, bucketIndex);
                            visitor.accept(queueKey, packetId, publish);
                            return true;
                        } else {
                            publish.setRemainingExpiry(remainingExpiry);
                        }
                    } else if (decodedMessage instanceof MessageWrapper) {
                        final MessageWrapper pubrel = (MessageWrapper) decodedMessage;
                        // Expired pubrels are deleted outright, unlike publishes.
                        if (expirePubrelMessages() && ExpiryCalculator.isPubrelExpired(pubrel)) {
                            decrementCounts(queueKey, bucketIndex, qos0);
                            cursor.deleteCurrent();
                            metrics.expiredPubrelCounter().inc();
                            return true;
                        }
                    }
                    result.add(decodedMessage);
                    soFar[0] += 1;
                    // The duplicate flag is set on the object already held by the builder, so the
                    // returned entry carries it.
                    if (decodedMessage instanceof PublishMessage) {
                        totalSize[0] += ((PublishMessage) decodedMessage).getEstimatedSize();
                        ((PublishMessage) decodedMessage).setDuplicateDelivery(true);
                    }
                    return soFar[0] != limit && totalSize[0] <= bufferSize;
                });
                return result.build();
            }
        });
    }

    /**
     * Records a pubrel for a packet id in the queue under the non-shared key and returns the
     * unique id of the publish it replaced, or null. The scan stops at the first counted entry
     * without a packet id and otherwise looks for the entry with the pubrel's packet id. A
     * matching publish from sender, or any matching publish when sender is null, is replaced in
     * place by the pubrel, which takes over its expiry and timestamp; any other matching entry is
     * overwritten. With no match the pubrel is appended and counted.
     */
    @Override
    @Nullable
    public String getSharedGroupName(@NotNull String id, @NotNull MessageWrapper pubrel, @Nullable String sender,
                                     int bucketIndex, final @Nullable Boolean qos0) {
        Preconditions.checkNotNull(id, "client id must not be null");
        Preconditions.checkNotNull(pubrel, "pubrel must not be null");
        ThreadGuard.assertThread("single-writer");
        final TopicKey key = new TopicKey(id, false);
        final Bucket bucket = this.buckets[bucketIndex];
        return bucket.getEnvironment().computeInExclusiveTransaction(txn -> {
            try (final Cursor cursor = bucket.getStore().openCursor(txn)) {
                final boolean[] foundSamePacketId = new boolean[]{false};
                final String[] shareName = new String[1];
                scanFromStart(cursor, key, false, () -> {
                    final ByteIterable valueBytes = cursor.getValue();
                    final Message2 m = keyCodec.deserializeValue(valueBytes);
                    final int packetId = m.getPacketIdentifier();
                    if (packetId == 0) {
                        return keyCodec.isUncounted(valueBytes);
                    }
                    if (packetId != pubrel.getPacketIdentifier()) {
                        return true;
                    }
                    foundSamePacketId[0] = true;
                    // An explicit qos0 argument wins; otherwise the existing entry's flag is kept.
                    final boolean qos0Internal =
                            Objects.requireNonNullElseGet(qos0, () -> keyCodec.isRetained(valueBytes));
                    final ByteIterable keyBytes = cursor.getKey();
                    if (m instanceof PublishMessage) {
                        final PublishMessage publish = (PublishMessage) m;
                        // Replacing in place keeps the entry's index and counts; only the
                        // publish's payload reference and expiry slot are released.
                        if (sender == null || sender.equals(publish.getUniqueId())) {
                            payloadStore.decrementReferences(publish.getUniqueId());
                            untrackExpiry(key.getQueueId(), key.isShared(), keyCodec.readIndex(keyBytes), publish, bucketIndex);
                            pubrel.setExpiryInterval(publish.getExpiryInterval());
                            pubrel.setTimestamp(publish.getTimestamp());
                            final ByteIterable pubrelBytes = keyCodec.serializePubrel(pubrel, qos0Internal);
                            bucket.getStore().put(txn, keyBytes, pubrelBytes);
                            shareName[0] = publish.getUniqueId();
                            return false;
                        } else {
                            // A match from another sender is left alone, and since
                            // foundSamePacketId is already set no new pubrel is appended either.
                            return false;
                        }
                    } else if (m instanceof MessageWrapper) {
                        pubrel.setExpiryInterval(((MessageWrapper) m).getExpiryInterval());
                        pubrel.setTimestamp(((MessageWrapper) m).getTimestamp());
                        final ByteIterable pubrelBytes = keyCodec.serializePubrel(pubrel, qos0Internal);
                        bucket.getStore().put(txn, keyBytes, pubrelBytes);
                    } else {
                        final ByteIterable pubrelBytes = keyCodec.serializePubrel(pubrel, qos0Internal);
                        bucket.getStore().put(txn, keyBytes, pubrelBytes);
                    }
                    return false;
                });
                if (!foundSamePacketId[0]) {
                    // Without an argument the new pubrel is stored and counted unflagged.
                    final boolean qos0Internal = qos0 != null ? qos0 : false;
                    incrementCounts(key, bucketIndex, qos0Internal);
                    final ByteIterable value = keyCodec.serializePubrel(pubrel, qos0Internal);
                    bucket.getStore()
                            .put(txn, keyCodec.serializePubrelKey(key), value);
                }
                return shareName[0];
            }
        });
    }

    /**
     * Same as the sender-checking form with no sender, so any matching publish is removed.
     */
    @Override
    public String getIdentifierValue(@NotNull String id, int packetIdentifier, int bucketIndex) {
        return getIdentifierValue(id, packetIdentifier, null, bucketIndex);
    }

    /**
     * Deletes the entry holding packetIdentifier from the queue under the non-shared key and
     * returns the removed publish's unique id, or null when a pubrel or nothing was removed. A
     * publish is removed only when sender is null or equals its unique id. Counts are lowered
     * unless the entry was an uncounted publish.
     */
    @Override
    @Nullable
    public String getIdentifierValue(@NotNull String id, int packetIdentifier, @Nullable String sender,
                                     int bucketIndex) {
        Preconditions.checkNotNull(id, "client id must not be null");
        ThreadGuard.assertThread("single-writer");
        final TopicKey key = new TopicKey(id, false);
        final Bucket bucket = this.buckets[bucketIndex];
        return bucket.getEnvironment().computeInExclusiveTransaction(txn -> {
            try (final Cursor cursor = bucket.getStore().openCursor(txn)) {
                final String[] shareName = new String[]{null};
                scanFromStart(cursor, key, false, () -> {
                    final ByteIterable valueBytes = cursor.getValue();
                    final Message2 m = keyCodec.deserializeValue(valueBytes);
                    final boolean processingQoS2 = m instanceof PublishMessage &&
                            keyCodec.isUncounted(valueBytes);
                    if (m.getPacketIdentifier() != packetIdentifier) {
                        // Scanning goes on past assigned entries and uncounted publishes; the
                        // first counted entry without a packet id ends it. With packetIdentifier
                        // 0, the first entry without a packet id matches instead.
                        return m.getPacketIdentifier() != 0 || processingQoS2;
                    }
                    if (m instanceof PublishMessage) {
                        final PublishMessage publish = (PublishMessage) m;
                        if (sender == null || sender.equals(publish.getUniqueId())) {
                            payloadStore.decrementReferences(publish.getUniqueId());
                            untrackExpiry(key.getQueueId(), key.isShared(), keyCodec.readIndex(cursor.getKey()), publish, bucketIndex);
                            shareName[0] = publish.getUniqueId();
                        } else {
                            return false;
                        }
                    }
                    if (!processingQoS2) {
                        decrementCounts(key, bucketIndex, keyCodec.isRetained(valueBytes));
                    }
                    cursor.deleteCurrent();
                    return false;
                });
                return shareName[0];
            }
        });
    }

    /**
     * Removes one acknowledged entry identified by persistenceId. QoS 0 entries are looked up in
     * the queue's in-memory list and the first match is removed with all its counters. Otherwise
     * the store is scanned from packetId's key, and the first publish with that unique id is
     * deleted, lowering counts when it was counted. Nothing happens when no entry matches.
     */
    @Override
    public void storePublish(@NotNull TopicKey queueKey, long packetId,
                             @NotNull String persistenceId, @NotNull Qos publishQoS, int bucketIndex) {
        ThreadGuard.assertThread("single-writer");
        if (publishQoS == Qos.AT_MOST_ONCE) {
            final LinkedList<ClientQueuePersistence.InflightMessage> inflightPackets =
                    getOrCreateInflight(queueKey, bucketIndex);
            final Iterator<InflightMessage> inflightIterator = inflightPackets.iterator();
            while (inflightIterator.hasNext()) {
                final PublishMessage inflightPacket = inflightIterator.next().publish;
                if (!inflightPacket.getUniqueId().equals(persistenceId)) {
                    continue;
                }
                inflightIterator.remove();
                payloadStore.decrementReferences(inflightPacket.getUniqueId());
                refCount(queueKey, bucketIndex).decrementAndGet();
                adjustQos0Memory(-inflightPacket.getEstimatedSize());
                adjustClientCount(queueKey, -inflightPacket.getEstimatedSize());
                untrackExpiry(queueKey.getQueueId(), queueKey.isShared(), 0L, inflightPacket, bucketIndex);
                return;
            }
            return;
        }
        final Bucket bucket = this.buckets[bucketIndex];
        bucket.getEnvironment().executeInExclusiveTransaction(txn -> {
            try (final Cursor cursor = bucket.getStore().openCursor(txn)) {
                // Scanning starts at the given index, so entries before it are not visited.
                scanFromKey(cursor, queueKey, packetId, false, () -> {
                    final ByteIterable valueBytes = cursor.getValue();
                    final Message2 m2 = keyCodec.deserializeValue(valueBytes);
                    if (m2 instanceof PublishMessage) {
                        final PublishMessage msg = (PublishMessage) m2;
                        if (msg.getUniqueId().equals(persistenceId)) {
                            payloadStore.decrementReferences(msg.getUniqueId());
                            final boolean qos0 = keyCodec.isRetained(valueBytes);
                            if (!keyCodec.isUncounted(valueBytes)) {
                                decrementCounts(queueKey, bucketIndex, qos0);
                            }
                            untrackExpiry(queueKey.getQueueId(), queueKey.isShared(), keyCodec.readIndex(cursor.getKey()), msg, bucketIndex);
                            cursor.deleteCurrent();
                            return false;
                        }
                    }
                    return true;
                });
            }
        });
    }

    /**
     * Removes acknowledged messages: in-memory entries whose unique id is in forwarders, and
     * stored publishes from packetId on whose unique id is in acksReceived. A name is taken out of
     * its set on a match, so each name removes at most one entry, and the store scan ends once
     * acksReceived is used up. A null acksReceived skips the store; an empty one scans to the
     * queue's end without deleting.
     */
    @Override
    public void storeSubscriptions(@NotNull TopicKey queueKey, long packetId,
                                   @Nullable Set<String> acksReceived, @Nullable Set<String> forwarders,
                                   int bucketIndex) {
        // Copies are made so removing matched names leaves the callers' sets unchanged.
        final Set<String> acksCopy;
        if (acksReceived != null) {
            acksCopy = new HashSet<>(acksReceived);
        } else {
            acksCopy = null;
        }
        final Set<String> nacksCopy;
        if (forwarders != null) {
            nacksCopy = new HashSet<>(forwarders);
        } else {
            nacksCopy = null;
        }
        ThreadGuard.assertThread("single-writer");
        final LinkedList<ClientQueuePersistence.InflightMessage> inflightPackets =
                getOrCreateInflight(queueKey, bucketIndex);
        final Iterator<ClientQueuePersistence.InflightMessage> inflightIterator =
                inflightPackets.iterator();
        if (nacksCopy != null) {
            while (inflightIterator.hasNext()) {
                final PublishMessage inflightPacket = inflightIterator.next().publish;
                if (nacksCopy.contains(inflightPacket.getUniqueId())) {
                    inflightIterator.remove();
                    payloadStore.decrementReferences(inflightPacket.getUniqueId());
                    refCount(queueKey, bucketIndex).decrementAndGet();
                    adjustQos0Memory(-inflightPacket.getEstimatedSize());
                    adjustClientCount(queueKey, -inflightPacket.getEstimatedSize());
                    untrackExpiry(queueKey.getQueueId(), queueKey.isShared(), 0, inflightPacket, bucketIndex);
                    nacksCopy.remove(inflightPacket.getUniqueId());
                }
            }
        }
        if (acksCopy == null) {
            return;
        }
        final Bucket bucket = this.buckets[bucketIndex];
        bucket.getEnvironment().executeInExclusiveTransaction(txn -> {
            try (final Cursor cursor = bucket.getStore().openCursor(txn)) {
                scanFromKey(cursor, queueKey, packetId, false, () -> {
                    final ByteIterable valueBytes = cursor.getValue();
                    final Message2 m2 = keyCodec.deserializeValue(valueBytes);
                    if (m2 instanceof PublishMessage) {
                        final PublishMessage msg = (PublishMessage) m2;
                        final String name = msg.getUniqueId();
                        if (acksCopy.contains(name)) {
                            payloadStore.decrementReferences(msg.getUniqueId());
                            final boolean qos0 = keyCodec.isRetained(valueBytes);
                            if (!keyCodec.isUncounted(valueBytes)) {
                                decrementCounts(queueKey, bucketIndex, qos0);
                            }
                            untrackExpiry(queueKey.getQueueId(), queueKey.isShared(), keyCodec.readIndex(cursor.getKey()), msg, bucketIndex);
                            acksCopy.remove(name);
                            cursor.deleteCurrent();
                            if (acksCopy.isEmpty()) {
                                return false;
                            }
                        }
                    }
                    return true;
                });
            }
        });
    }

    /**
     * All entries of a queue, with payloads loaded.
     */
    @NotNull
    @Override
    public ImmutableList<SubscriptionEntry> getSubscriptions(
            @NotNull String id, boolean shared, int bucketIndex) {
        return collectSubscriptions(id, shared, bucketIndex, true, null);
    }

    @NotNull
    @Override
    public ImmutableList<SubscriptionEntry> getSubscriptionsWithFlag(@NotNull String id,
                                                                     boolean shared, int bucketIndex,
                                                                     boolean withPayload) {
        return collectSubscriptions(id, shared, bucketIndex, withPayload, null);
    }

    /**
     * Lists a queue's stored entries in key order, then its in-memory ones, each with its sender
     * id (null for in-memory) and flag. With options set, publishes carry their payload from
     * payloadStore; otherwise they become metadata-only PublishPacket2 objects. When bucket is
     * given, every publish's estimated size is added to it, which getSessionSubscriptions uses for
     * paging. Nothing is filtered: expired and uncounted entries are included.
     */
    @NotNull
    private ImmutableList<SubscriptionEntry> collectSubscriptions(@NotNull String id, boolean shared,
                                                                  int bucketIndex, boolean options,
                                                                  @Nullable ByteTally bucket) {
        Preconditions.checkNotNull(id, "Queue id must not be null");
        ThreadGuard.assertThread("single-writer");
        final TopicKey key = new TopicKey(id, shared);
        final Bucket t = this.buckets[bucketIndex];
        // An exclusive transaction, although nothing is written.
        final ImmutableList.Builder<SubscriptionEntry> result =
                t.getEnvironment().computeInExclusiveTransaction(txn -> {
                    try (final Cursor cursor = t.getStore().openCursor(txn)) {
                        final ImmutableList.Builder<SubscriptionEntry> inbuilt = ImmutableList.builder();
                        scanFromStart(cursor, key, false, () -> {
                            final ByteIterable valueBytes = cursor.getValue();
                            final Message2 s = keyCodec.deserializeValue(valueBytes);
                            final String senderId = keyCodec.readSenderId(valueBytes);
                            final boolean qos0 = keyCodec.isRetained(valueBytes);
                            if (s instanceof PublishMessage) {
                                final PublishMessage msg = (PublishMessage) s;
                                if (bucket != null) {
                                    bucket.byteCount += ((PublishMessage) s).getEstimatedSize();
                                }
                                if (options) {
                                    msg.setPayload(payloadStore.getPayload(msg.getUniqueId()));
                                    inbuilt.add(new SubscriptionEntry(msg, senderId, qos0));
                                } else {
                                    final PublishPacket2 metadataOnly = new PublishPacket2((PublishMessage) s);
                                    inbuilt.add(new SubscriptionEntry(metadataOnly, senderId, qos0));
                                }
                            } else {
                                // Pubrels are listed as stored.
                                inbuilt.add(new SubscriptionEntry(s, senderId, qos0));
                            }
                            return true;
                        });
                        return inbuilt;
                    }
                });
        result.addAll(getOrCreateInflight(key, bucketIndex).stream().map(message -> {
            if (bucket != null) {
                bucket.byteCount += message.publish.getEstimatedSize();
            }
            if (options) {
                return new SubscriptionEntry(message.publish, null, message.flagged);
            } else {
                return new SubscriptionEntry(new PublishPacket2(message.publish), null, message.flagged);
            }
        }).collect(Collectors.toList()));
        return result.build();
    }

    /**
     * Read-only counterpart of collectSubscriptions: no payloads are loaded and nothing is
     * written, but expired publishes (assigned QoS 2 ones only when the setting allows) and
     * expired pubrels (when enabled) are left out. In-memory entries follow the stored ones,
     * unfiltered.
     */
    @NotNull
    @Override
    public ImmutableList<SubscriptionEntry> fetchSubscriptions(
            @NotNull String id, boolean shared, int bucketIndex) {
        Preconditions.checkNotNull(id, "Client id must not be null");
        final TopicKey key = new TopicKey(id, shared);
        final Bucket t = this.buckets[bucketIndex];
        final ImmutableList.Builder<SubscriptionEntry> result =
                t.getEnvironment().computeInReadonlyTransaction(txn -> {
                    try (final Cursor cursor = t.getStore().openCursor(txn)) {
                        final ImmutableList.Builder<SubscriptionEntry> inbuilt = ImmutableList.builder();
                        scanFromStart(cursor, key, false, () -> {
                            final Message2 ms = keyCodec.deserializeValue(cursor.getValue());
                            if (ms instanceof PublishMessage) {
                                final PublishMessage publish = (PublishMessage) ms;
                                final boolean qos2 = publish.getQoS() == Qos.EXACTLY_ONCE &&
                                        publish.getPacketIdentifier() > 0;
                                if (ExpiryCalculator.isExpired(publish) && (!qos2 || expireInflightMessages())) {
                                    return true;
                                }
                            } else if (ms instanceof MessageWrapper) {
                                final MessageWrapper pubrel = (MessageWrapper) ms;
                                if (expirePubrelMessages() && ExpiryCalculator.isPubrelExpired(pubrel)) {
                                    return true;
                                }
                            }
                            final String senderId = keyCodec.readSenderId(cursor.getValue());
                            final SubscriptionEntry message =
                                    new SubscriptionEntry(ms, senderId, keyCodec.isRetained(cursor.getValue()));
                            inbuilt.add(message);
                            return true;
                        });
                        return inbuilt;
                    }
                });
        // getOrCreateInflight may add an empty list for the key as a side effect.
        result.addAll(
                getOrCreateInflight(key, bucketIndex).stream()
                        .map(m -> new SubscriptionEntry(m.publish, null, m.flagged))
                        .collect(Collectors.toList()));
        return result.build();
    }

    /**
     * Keys from every bucket whose shared flag equals shared and whose queue id the filter
     * matches; a queue shows up only while refCounts holds its key.
     */
    @NotNull
    @Override
    public Set<TopicKey> getClientKeys(@NotNull StringMatcher filter, boolean shared) {
        final ImmutableSet.Builder<TopicKey> result = new ImmutableSet.Builder<>();
        refCounts.values().forEach(d -> {
            d.keySet().forEach(key -> {
                if (key.isShared() == shared && filter.match(key.getQueueId())) {
                    result.add(key);
                }
            });
        });
        return result.build();
    }

    /**
     * Handles the entries of a bucket that the expiry index reports as expired by now, checking
     * each against the live message. An in-memory one must still be in the list with the same
     * unique id and be expired; it is then removed with its counters. A stored one must exist at
     * its index, be a publish with the same unique id, be expired and not be an assigned QoS 2
     * publish unless that setting allows; it is then marked uncounted and kept. Both go to
     * visitor, and an exception is logged per entry so the loop goes on.
     */
    @Override
    public void forEachRetained(int bucketIndex, @NotNull final EntryVisitor visitor,
                                @NotNull final Predicate<String> filter) {
        for (MessageExpiryBuckets.BucketEntry entryBucket : expiryManager.pollExpired(bucketIndex, System.currentTimeMillis())) {
            try {
                final TopicKey topicKey = new TopicKey(entryBucket.getQueueId(), entryBucket.isShared());
                if (!filter.test(topicKey.getQueueId())) {
                    continue;
                }
                if (entryBucket.getQoS() == Qos.AT_MOST_ONCE) {
                    final LinkedList<InflightMessage> inflightMessages =
                            getOrCreateInflight(topicKey, bucketIndex);
                    final Iterator<InflightMessage> messageIterator = inflightMessages.iterator();
                    while (messageIterator.hasNext()) {
                        final PublishMessage message = messageIterator.next().publish;
                        if (message.getUniqueId().equals(entryBucket.getUniqueId()) && ExpiryCalculator.isExpired(message)) {
                            refCount(topicKey, bucketIndex).decrementAndGet();
                            adjustQos0Memory(-message.getEstimatedSize());
                            adjustClientCount(topicKey, -message.getEstimatedSize());
                            payloadStore.decrementReferences(message.getUniqueId());
                            messageIterator.remove();
                            visitor.accept(topicKey, 0, message);
                            // Only the first match is removed.
                            break;
                        }
                    }
                    continue;
                }
                final Bucket bucket = this.buckets[bucketIndex];
                bucket.getEnvironment().executeInExclusiveTransaction(txn -> {
                    try (final Cursor cursor = bucket.getStore().openCursor(txn)) {
                        final ByteIterable keyBytes = keyCodec.serializeKey(topicKey, entryBucket.getIndex());
                        // Exact lookup by queue and index; a deleted entry yields null and is
                        // ignored.
                        final ByteIterable valueBytes = cursor.getSearchKey(keyBytes);
                        if (valueBytes == null) {
                            return;
                        }
                        final Message2 m = keyCodec.deserializeValue(valueBytes);
                        if (!(m instanceof PublishMessage)) {
                            return;
                        }
                        final PublishMessage publish = (PublishMessage) m;
                        final boolean isExactlyOnce = publish.getPacketIdentifier() != 0 &&
                                publish.getQoS() == Qos.EXACTLY_ONCE;
                        if (isExactlyOnce && !expireInflightMessages() || !publish.getUniqueId().equals(entryBucket.getUniqueId()) ||
                                !ExpiryCalculator.isExpired(publish)) {
                            return;
                        }
                        if (!keyCodec.isUncounted(valueBytes)) {
                            bucket.getStore().put(txn, keyBytes, keyCodec.markUncounted(valueBytes));
                            decrementCounts(topicKey, bucketIndex, keyCodec.isRetained(valueBytes));
                        }
                        visitor.accept(topicKey, keyCodec.readIndex(keyBytes), publish);
                    }
                });
            } catch (Exception e) {
                logger.error("Exception at expiring queued messages via cache", e);
            }
        }
    }

    /**
     * Reads the map directly instead of through refCount, so asking about an unknown queue does
     * not add a zero counter that key iterations would then see. The figure includes in-memory
     * messages.
     */
    @Override
    public int countPublishes(@NotNull String id, boolean shared, int bucketIndex) {
        Preconditions.checkNotNull(id, "Queue ID must not be null");
        ThreadGuard.assertThread("single-writer");
        final TopicKey key = new TopicKey(id, shared);
        final Map<TopicKey, AtomicInteger> bucket = refCounts.get(bucketIndex);
        final AtomicInteger result = bucket.get(key);
        return result == null ? 0 : result.get();
    }

    /**
     * Flagged stored entries of the queue, read the same way without creating a counter.
     */
    @Override
    public int countSubscriptions(@NotNull String id, boolean shared, int bucketIndex) {
        Preconditions.checkNotNull(id, "Queue ID must not be null");
        ThreadGuard.assertThread("single-writer");
        final TopicKey key = new TopicKey(id, shared);
        final Map<TopicKey, AtomicInteger> bucket = qos0Counts.get(bucketIndex);
        final AtomicInteger result = bucket.get(key);
        return result == null ? 0 : result.get();
    }

    /**
     * Number of in-memory messages of the queue.
     */
    @Override
    public int countRetained(@NotNull String id, boolean shared, int bucketIndex) {
        Preconditions.checkNotNull(id, "Queue ID must not be null");
        ThreadGuard.assertThread("single-writer");
        return inflightSize(new TopicKey(id, shared), bucketIndex);
    }

    /**
     * Looks the id up as given, while counters are stored under ids with their shard suffix
     * stripped, so only an already stripped id finds a value.
     */
    @Override
    public int getClientCount(@NotNull String id) {
        Preconditions.checkNotNull(id, "Shared subscription must not be null");
        final AtomicInteger count = sharedCounts.get(id);
        return count == null ? 0 : count.get();
    }

    /**
     * Deletes a queue completely: every stored entry, every in-memory message, and its keys in all
     * three per-queue maps. The per-queue counters go as a whole at the end, so only the node-wide
     * totals and shared-subscription counters are lowered entry by entry. Payload references are
     * released only when discardPayloads is set; storeLink passes false.
     */
    @Override
    public void removeSubscriptions(
            @NotNull String id, boolean shared, int bucketIndex, boolean discardPayloads) {
        Preconditions.checkNotNull(id, "Queue ID must not be null");
        ThreadGuard.assertThread("single-writer");
        final TopicKey key = new TopicKey(id, shared);
        final Bucket bucket = this.buckets[bucketIndex];
        bucket.getEnvironment().executeInExclusiveTransaction(txn -> {
            try (final Cursor cursor = bucket.getStore().openCursor(txn)) {
                scanFromStart(cursor, key, false, () -> {
                    final ByteIterable valueBytes = cursor.getValue();
                    final Message2 s = keyCodec.deserializeValue(valueBytes);
                    boolean qos2Message = false;
                    if (s instanceof PublishMessage) {
                        final PublishMessage msg = (PublishMessage) s;
                        if (discardPayloads) {
                            payloadStore.decrementReferences(msg.getUniqueId());
                        }
                        final ByteIterable keyBytes = cursor.getKey();
                        qos2Message = keyCodec.isUncounted(valueBytes);
                        untrackExpiry(id, key.isShared(), keyCodec.readIndex(keyBytes), msg, bucketIndex);
                    }
                    // Uncounted publishes were taken off the counters when they were marked, so
                    // they are not lowered again.
                    if (!qos2Message) {
                        // Pubrels are lowered here too, as counted entries.
                        totalCount.decrementAndGet();
                        if (keyCodec.isRetained(valueBytes)) {
                            qos0Count.decrementAndGet();
                        } else {
                            if (shared) {
                                clientCounter(key.getQueueId()).decrementAndGet();
                            }
                        }
                    }
                    cursor.deleteCurrent();
                    return true;
                });
            }
        });
        // In-memory messages are not part of totalCount, so only their byte budgets are lowered.
        final LinkedList<ClientQueuePersistence.InflightMessage> inflightPackets =
                getOrCreateInflight(key, bucketIndex);
        for (final InflightMessage inflightPacket : inflightPackets) {
            adjustQos0Memory(-inflightPacket.publish.getEstimatedSize());
            adjustClientCount(key, -inflightPacket.publish.getEstimatedSize());
            if (discardPayloads) {
                payloadStore.decrementReferences(inflightPacket.publish.getUniqueId());
            }
            untrackExpiry(id, key.isShared(), 0L, inflightPacket.publish, bucketIndex);
        }
        // Removing the refCounts key hides the queue from key iterations such as getSessions and
        // getClientKeys.
        inflight.get(bucketIndex).remove(key);
        refCounts.get(bucketIndex).remove(key);
        qos0Counts.get(bucketIndex).remove(key);
    }

    /**
     * Drops a shared subscription's counter when it is missing or zero; returning null from
     * compute removes the mapping in one step, and a non-zero counter is kept.
     */
    @Override
    public void cleanUpSharedCount(@NotNull String sharedSubscription) {
        sharedCounts.compute(sharedSubscription, (id, counter) -> {
            if (counter == null || counter.get() == 0) {
                return null;
            }
            return counter;
        });
    }

    /**
     * Removes every in-memory message of the queue whose unique id is listed, with its counters
     * and payload reference; stored entries are not touched. An empty list returns at once.
     */
    @Override
    public void removeTopics(@NotNull String id, boolean shared, @NotNull ImmutableList<String> acksReceived,
                             int bucketIndex) {
        Preconditions.checkNotNull(id, "Queue id must not be null");
        ThreadGuard.assertThread("single-writer");
        final TopicKey key = new TopicKey(id, shared);
        if (acksReceived.isEmpty()) {
            return;
        }
        final LinkedList<ClientQueuePersistence.InflightMessage> inflightPackets =
                getOrCreateInflight(key, bucketIndex);
        final Iterator<ClientQueuePersistence.InflightMessage> inflightIterator =
                inflightPackets.iterator();
        while (inflightIterator.hasNext()) {
            final PublishMessage inflightPacket = inflightIterator.next().publish;
            if (acksReceived.contains(inflightPacket.getUniqueId())) {
                inflightIterator.remove();
                payloadStore.decrementReferences(inflightPacket.getUniqueId());
                refCount(key, bucketIndex).decrementAndGet();
                adjustQos0Memory(-inflightPacket.getEstimatedSize());
                adjustClientCount(key, -inflightPacket.getEstimatedSize());
            }
        }
    }

    /**
     * Empties the queue's in-memory list, undoing each message's counters and payload reference,
     * then drops the list from the map.
     */
    @Override
    public void clearInflight(@NotNull String id, boolean shared, int bucketIndex) {
        Preconditions.checkNotNull(id, "Queue id must not be null");
        ThreadGuard.assertThread("single-writer");
        final TopicKey key = new TopicKey(id, shared);
        final LinkedList<ClientQueuePersistence.InflightMessage> inflightPackets =
                getOrCreateInflight(key, bucketIndex);
        final Iterator<ClientQueuePersistence.InflightMessage> inflightIterator =
                inflightPackets.iterator();
        while (inflightIterator.hasNext()) {
            final PublishMessage inflightPacket = inflightIterator.next().publish;
            inflightIterator.remove();
            payloadStore.decrementReferences(inflightPacket.getUniqueId());
            refCount(key, bucketIndex).decrementAndGet();
            adjustQos0Memory(-inflightPacket.getEstimatedSize());
            adjustClientCount(key, -inflightPacket.getEstimatedSize());
        }
        inflight.get(bucketIndex).remove(key);
    }

    /**
     * Gives packet ids to entries of a shared queue that have none yet: packetIds[i] goes to the
     * next entry whose unique id equals senders[i], in queue order. Entries passed over before a
     * match are marked uncounted and taken off the counters. Unused ids are added to ackCounter.
     * Example: queue X(s2), Y(s1), senders s1 and ids 9: X is remembered, Y gets 9, X is marked
     * uncounted, the map is empty so the scan stops, and ackCounter gains 0.
     */
    @Override
    public void storeIds(@NotNull String id, boolean shared,
                         @NotNull ImmutableIntArray packetIds,
                         @NotNull ImmutableList<String> senders,
                         @Nullable String clientId, int bucketIndex) {
        ThreadGuard.assertThread("single-writer");
        if (packetIds.isEmpty()) {
            return;
        }
        final ArrayListMultimap<String, Integer> packetIdsToClients =
                ArrayListMultimap.create(senders.size(), 1);
        // Pairs beyond the shorter of the two lists are ignored.
        for (int msgId = 0; msgId < Math.min(packetIds.length(), senders.size()); msgId += 1) {
            packetIdsToClients.put(senders.get(msgId), packetIds.get(msgId));
        }
        final TopicKey key = new TopicKey(id, shared);
        final Bucket bucket = this.buckets[bucketIndex];
        // A plain transaction rather than an exclusive one, even though entries are rewritten.
        bucket.getEnvironment().executeInTransaction(txn -> {
            final List<Long> pubrelsToDelete = new ArrayList<>(0);
            try (final Cursor cursor = bucket.getStore().openCursor(txn)) {
                // Skip-to-unassigned mode, starting at the cached position for this shared queue.
                scanFromStart(cursor, key, true, () -> {
                    final ByteIterable valueBytes = cursor.getValue();
                    final Message2 s = keyCodec.deserializeValue(valueBytes);
                    if (s instanceof PublishMessage) {
                        final PublishMessage publish = (PublishMessage) s;
                        final ByteIterable keyBytes = cursor.getKey();
                        if (!packetIdsToClients.containsKey(publish.getUniqueId())) {
                            pubrelsToDelete.add(keyCodec.readIndex(keyBytes));
                            return true;
                        }
                        // A sender listed several times gets its ids in list order, one per
                        // matching entry.
                        final int allocated = packetIdsToClients.get(publish.getUniqueId()).get(0);
                        packetIdsToClients.remove(publish.getUniqueId(), allocated);
                        final boolean qos0 = keyCodec.isRetained(valueBytes);
                        assignPacketId(allocated, publish, clientId, keyBytes, valueBytes, bucket, txn, qos0);
                        // Entries passed over after the last match stay counted, since the list is
                        // only flushed on a match.
                        markPendingUncounted(bucketIndex, key, bucket, txn, pubrelsToDelete, qos0);
                        if (packetIdsToClients.isEmpty()) {
                            return false;
                        }
                    }
                    return true;
                });
            }
        });
        ackCounter.inc(packetIdsToClients.size());
    }

    /**
     * Returns, a page at a time, the pairs of unique id and queue id found in the bucket's queues
     * that the filter matches, from stored and in-memory entries. The ChangeQueue cursor keeps the
     * paging state: END means done, INPROGRESS resumes after the queue id saved as last key. Each
     * new pair adds its unique id length plus 38 to a running total; once that reaches the
     * cursor's maximum after a queue, the queue id is saved and the page returned.
     */
    @NotNull
    @Override
    public Set<SessionInfo> getSessions(@NotNull StringMatcher filter, int bucketIndex,
                                        @NotNull ChangeQueue cursor) {
        Preconditions.checkNotNull(filter, "Filter must not be null");
        Preconditions.checkNotNull(cursor, "Read cursor must not be null");
        ThreadGuard.assertThread("single-writer");
        if (cursor.getState().equals(ChangeQueue.CursorState.END)) {
            return Collections.emptySet();
        }
        final Set<SessionInfo> result = ConcurrentHashMap.newKeySet();
        final Iterator<TopicKey> iterator = refCounts.get(bucketIndex).keySet().iterator();
        TopicKey topicKey = null;
        boolean advance = false;
        if (cursor.getState().equals(ChangeQueue.CursorState.INPROGRESS)) {
            // Resuming: an equal queue id was the last one returned, so iteration continues after
            // it; a greater one is the next to process, hence advance.
            while (iterator.hasNext()) {
                topicKey = iterator.next();
                if (topicKey.getQueueId().compareTo(cursor.getLastKey()) == 0) {
                    break;
                }
                if (topicKey.getQueueId().compareTo(cursor.getLastKey()) > 0) {
                    advance = true;
                    break;
                }
            }
        }
        // Nothing left after the resume point, so the paging is finished.
        if (!advance && !iterator.hasNext()) {
            cursor.setState(ChangeQueue.CursorState.END);
            return result;
        }
        final ByteTally bucket = new ByteTally();
        while (advance || iterator.hasNext()) {
            if (advance) {
                advance = false;
            } else {
                topicKey = iterator.next();
            }
            if (filter.match(topicKey.getQueueId())) {
                final TopicKey finalTopicKey = topicKey;
                final Bucket t = this.buckets[bucketIndex];
                t.getEnvironment().executeInExclusiveTransaction(txn -> {
                    try (final Cursor cursor1 = t.getStore().openCursor(txn)) {
                        scanFromStart(cursor1, finalTopicKey, false, () -> {
                            final ByteIterable valueBytes = cursor1.getValue();
                            // Entries whose value has no unique id are left out.
                            final String senderId = keyCodec.readUniqueId(valueBytes);
                            if (senderId != null) {
                                final SessionInfo value =
                                        new SessionInfo(senderId, finalTopicKey.getQueueId());
                                if (!result.contains(value)) {
                                    bucket.byteCount += senderId.length() + 38;
                                }
                                result.add(value);
                            }
                            return true;
                        });
                    }
                });
                result.addAll(getOrCreateInflight(topicKey, bucketIndex).stream().map(p -> {
                    final SessionInfo session = new SessionInfo(p.publish.getUniqueId(), finalTopicKey.getQueueId());
                    if (!result.contains(session)) {
                        bucket.byteCount += p.publish.getUniqueId().length() + 38;
                    }
                    return session;
                }).collect(Collectors.toSet()));
                // Checked only after a whole queue, so a queue is never split across pages, and a
                // page can exceed the maximum by one queue.
                if (bucket.byteCount >= (cursor.getMaxBytes())) {
                    cursor.setLastKey(topicKey.getQueueId());
                    cursor.setState(ChangeQueue.CursorState.INPROGRESS);
                    return result;
                }
            }
        }
        cursor.setState(ChangeQueue.CursorState.END);
        return result;
    }

    /**
     * Pages through the filtered queues of a bucket like getSessions, returning each queue's full
     * entry list from collectSubscriptions. The page budget is the sum of the publishes' estimated
     * sizes, kept in one ByteTally across queues.
     */
    @NotNull
    @Override
    public Map<TopicKey, ImmutableList<SubscriptionEntry>> getSessionSubscriptions(
            @NotNull StringMatcher filter, int bucketIndex, @NotNull ChangeQueue cursor,
            boolean withPayload) {
        Preconditions.checkNotNull(filter, "Filter must not be null");
        Preconditions.checkNotNull(cursor, "Read cursor must not be null");
        ThreadGuard.assertThread("single-writer");
        if (cursor.getState().equals(ChangeQueue.CursorState.END)) {
            return ImmutableMap.of();
        }
        final Iterator<TopicKey> iterator = refCounts.get(bucketIndex).keySet().iterator();
        TopicKey topicKey = null;
        boolean advance = false;
        if (cursor.getState().equals(ChangeQueue.CursorState.INPROGRESS)) {
            while (iterator.hasNext()) {
                topicKey = iterator.next();
                if (topicKey.getQueueId().compareTo(cursor.getLastKey()) == 0) {
                    break;
                } else if (topicKey.getQueueId().compareTo(cursor.getLastKey()) > 0) {
                    advance = true;
                    break;
                }
            }
        }
        if (!advance && !iterator.hasNext()) {
            cursor.setState(ChangeQueue.CursorState.END);
            return ImmutableMap.of();
        }
        final ImmutableMap.Builder<TopicKey, ImmutableList<SubscriptionEntry>> result =
                ImmutableMap.builder();
        final ByteTally bucket = new ByteTally();
        while (advance || iterator.hasNext()) {
            if (advance) {
                advance = false;
            } else {
                topicKey = iterator.next();
            }
            if (filter.match(topicKey.getQueueId())) {
                result.put(topicKey,
                        collectSubscriptions(topicKey.getQueueId(), topicKey.isShared(), bucketIndex, withPayload, bucket));
                if (bucket.byteCount >= (cursor.getMaxBytes())) {
                    cursor.setLastKey(topicKey.getQueueId());
                    cursor.setState(ChangeQueue.CursorState.INPROGRESS);
                    return result.build();
                }
            }
        }
        cursor.setState(ChangeQueue.CursorState.END);
        return result.build();
    }

    /**
     * Replaces a queue's contents with the given entries. The queue is first removed without
     * releasing payload references, and the new entries take none. QoS 0 publishes and packets go
     * to memory without the limit checks of offerInflight; everything else is written in one
     * exclusive transaction under fresh keys and counted. Pubrels are counted unflagged whatever
     * the entry's flag, and any other message type throws.
     */
    @Override
    public void storeLink(@NotNull String id, boolean shared,
                          @NotNull ImmutableList<SubscriptionEntry> messages, int bucketIndex) {
        Preconditions.checkNotNull(id, "Queue ID must not be null");
        Preconditions.checkNotNull(messages, "Messages must not be null");
        ThreadGuard.assertThread("single-writer");
        removeSubscriptions(id, shared, bucketIndex, false);
        final TopicKey key = new TopicKey(id, shared);
        final Bucket bucket = this.buckets[bucketIndex];
        final LinkedList<ClientQueuePersistence.InflightMessage> inflight =
                getOrCreateInflight(key, bucketIndex);
        final AtomicInteger refCount = refCount(key, bucketIndex);
        for (final SubscriptionEntry message : messages) {
            final Message2 s = message.getMessage();
            if (s instanceof PublishMessage &&
                    ((PublishMessage) s).getQoS() == Qos.AT_MOST_ONCE) {
                final PublishMessage publish = (PublishMessage) s;
                inflight.add(new InflightMessage(publish, message.isRetained()));
                refCount.incrementAndGet();
                adjustQos0Memory(publish.getEstimatedSize());
                adjustClientCount(key, publish.getEstimatedSize());
            } else if (s instanceof PublishPacket2 &&
                    ((PublishPacket2) s).getQoS() == Qos.AT_MOST_ONCE) {
                // Packets are rebuilt into publishes before being held in memory.
                final PublishMessage stripped = new PublishMessageBuilder.PacketBuilder()
                        .fromPacket((PublishPacket2) s).build();
                inflight.add(new InflightMessage(stripped, message.isRetained()));
                refCount.incrementAndGet();
                adjustQos0Memory(stripped.getEstimatedSize());
                adjustClientCount(key, stripped.getEstimatedSize());
            }
        }
        bucket.getEnvironment().executeInExclusiveTransaction(txn -> {
            for (final SubscriptionEntry message : messages) {
                final Message2 pubrelMessage = message.getMessage();
                if (pubrelMessage instanceof MessageWrapper) {
                    bucket.getStore()
                            .put(txn, keyCodec.serializeNewKey(key),
                                    keyCodec.serializePubrel((MessageWrapper) pubrelMessage, message.isRetained()));
                    incrementCounts(key, bucketIndex, false);
                } else if (pubrelMessage instanceof PublishMessage) {
                    final PublishMessage publish = (PublishMessage) pubrelMessage;
                    if (publish.getQoS() == Qos.AT_MOST_ONCE) {
                        continue;
                    }
                    bucket.getStore()
                            .put(txn, keyCodec.serializeNewKey(key),
                                    keyCodec.serializePublishWithSender(publish, message.getSenderId(), message.isRetained(), false));
                    incrementCounts(key, bucketIndex, message.isRetained());
                } else if (pubrelMessage instanceof PublishPacket2) {
                    final PublishPacket2 packet = (PublishPacket2) pubrelMessage;
                    if (packet.getQoS() == Qos.AT_MOST_ONCE) {
                        continue;
                    }
                    final PublishMessage pubrel =
                            new PublishMessageBuilder.PacketBuilder().fromPacket(packet).build();
                    bucket.getStore()
                            .put(txn, keyCodec.serializeNewKey(key),
                                    keyCodec.serializePublishWithSender(pubrel, message.getSenderId(), message.isRetained(), false));
                    incrementCounts(key, bucketIndex, message.isRetained());
                } else {
                    throw new IllegalArgumentException(
                            "Messages of type " + pubrelMessage.getClass() +
                                    " are not" + " expected in the queue.");
                }
            }
        });
    }

    /**
     * Returns the bucket's queue keys that the filter matches and deletes those queues, releasing
     * their payload references. Removing keys while iterating does not throw, because the
     * per-bucket maps are concurrent skip lists with weakly consistent iterators.
     */
    @NotNull
    public ImmutableSet<TopicKey> filterQueueKeys(@NotNull StringMatcher filter, int bucketIndex) {
        Preconditions.checkNotNull(filter, "Filter must not be null");
        ThreadGuard.assertThread("single-writer");
        final ImmutableSet.Builder<TopicKey> result = ImmutableSet.builder();
        final Map<TopicKey, AtomicInteger> counts = refCounts.get(bucketIndex);
        for (final TopicKey queueKey : counts.keySet()) {
            if (filter.match(queueKey.getQueueId())) {
                result.add(queueKey);
                removeSubscriptions(queueKey.getQueueId(), queueKey.isShared(), bucketIndex, true);
            }
        }
        return result.build();
    }

    /**
     * Compares the given keys with the bucket's queues: keys with no refCounts entry are reported
     * missing, and the queue ids of known shared keys are listed. After shutdown an empty result
     * is returned.
     */
    @NotNull
    @Override
    public VectorClockDiff getPublishBatch(@NotNull ImmutableSet<TopicKey> queueKeys, int bucketIndex) {
        Preconditions.checkNotNull(queueKeys, "Vector clock keys must not be null");
        ThreadGuard.assertThread("single-writer");
        if (stopped.get()) {
            return new VectorClockDiff(ImmutableSet.of(), ImmutableSet.of());
        }
        final ImmutableSet.Builder<TopicKey> missingQueues = ImmutableSet.builder();
        final ImmutableSet.Builder<String> knownSharedQueues = ImmutableSet.builder();
        final Map<TopicKey, AtomicInteger> counts = refCounts.get(bucketIndex);
        for (final TopicKey queueKey : queueKeys) {
            if (!counts.containsKey(queueKey)) {
                missingQueues.add(queueKey);
            } else if (queueKey.isShared()) {
                knownSharedQueues.add(queueKey.getQueueId());
            }
        }
        return new VectorClockDiff(missingQueues.build(), knownSharedQueues.build());
    }

    /**
     * Full expiry pass over a bucket: clears its expiry index, then lets expireInQueue expire or
     * re-track every entry of every queue, so the index is rebuilt from the live entries.
     */
    @Override
    public void forEachPublish(int bucketIndex, @NotNull final EntryVisitor visitor, @NotNull final Predicate<String> filter) {
        ThreadGuard.assertThread("single-writer");
        if (stopped.get()) {
            return;
        }
        final Map<TopicKey, AtomicInteger> entries = refCounts.get(bucketIndex);
        expiryManager.resetBucket(bucketIndex, System.currentTimeMillis());
        for (TopicKey topic : entries.keySet()) {
            expireInQueue(topic, bucketIndex, visitor, filter);
        }
    }

    /**
     * Removes from a shared queue the first publish whose unique id equals wildcardMatch, lowering
     * the unflagged counts when it was counted. The scan passes over publishes with other ids and
     * stops at the match or at the first entry that is not a publish; when nothing was removed the
     * missing-ack counter is raised.
     */
    @Override
    public void storeCount(@NotNull String id, @NotNull String wildcardMatch, int bucketIndex) {
        Preconditions.checkNotNull(id, "Shared subscription must not be null");
        Preconditions.checkNotNull(wildcardMatch, "Unique id must not be null");
        ThreadGuard.assertThread("single-writer");
        final TopicKey key = new TopicKey(id, true);
        final Bucket bucket = this.buckets[bucketIndex];
        bucket.getEnvironment().executeInExclusiveTransaction(txn -> {
            try (final Cursor cursor = bucket.getStore().openCursor(txn)) {
                final boolean[] ackAll = new boolean[]{false};
                scanFromStart(cursor, key, false, () -> {
                    final ByteIterable valueBytes = cursor.getValue();
                    final Message2 s = keyCodec.deserializeValue(valueBytes);
                    if (s instanceof PublishMessage) {
                        final PublishMessage publish = (PublishMessage) s;
                        final String name = publish.getUniqueId();
                        if (!wildcardMatch.equals(name)) {
                            return true;
                        }
                        payloadStore.decrementReferences(publish.getUniqueId());
                        if (!keyCodec.isUncounted(valueBytes)) {
                            decrementCounts(key, bucketIndex, false);
                        }
                        untrackExpiry(id, key.isShared(), keyCodec.readIndex(cursor.getKey()), publish, bucketIndex);
                        ackAll[0] = true;
                        cursor.deleteCurrent();
                        return false;
                    }
                    return false;
                });
                if (!ackAll[0]) {
                    metrics.missingSharedAckCounter().inc();
                }
            }
        });
    }

    /**
     * Rewrites the first counted publish of a shared queue whose unique id equals senderId through
     * serializePublish with the flag argument false, and moves the cached scan start back to its
     * index so the next assignment scan reaches it. Uncounted matches are left alone, and the scan
     * also stops at the first entry that is not a publish.
     */
    @Override
    public void resetSharedPacketId(@NotNull String id, @NotNull String senderId,
                                    int bucketIndex) {
        Preconditions.checkNotNull(id, "Shared subscription must not be null");
        Preconditions.checkNotNull(senderId, "Unique id must not be null");
        ThreadGuard.assertThread("single-writer");
        final TopicKey key = new TopicKey(id, true);
        final Bucket bucket = this.buckets[bucketIndex];
        bucket.getEnvironment().executeInExclusiveTransaction(txn1 -> {
            try (final Cursor cursor = bucket.getStore().openCursor(txn1)) {
                scanFromStart(cursor, key, false, () -> {
                    final ByteIterable valueBytes = cursor.getValue();
                    final Message2 s = keyCodec.deserializeValue(valueBytes);
                    if (s instanceof PublishMessage) {
                        final PublishMessage publish = (PublishMessage) s;
                        final String senderId2 = publish.getUniqueId();
                        if (!senderId.equals(senderId2)) {
                            return true;
                        }
                        if (!keyCodec.isUncounted(valueBytes)) {
                            keepMinPacketId(id, keyCodec.readIndex(cursor.getKey()));
                            bucket.getStore()
                                    .put(txn1, cursor.getKey(), keyCodec.serializePublish(publish, false, false));
                        }
                    }
                    return false;
                });
            }
        });
    }

    /**
     * For every shared queue of the bucket, rewrites the assigned publishes whose stored sender id
     * equals sender and moves the cached scan start back to the earliest of them. Each queue runs
     * in its own exclusive transaction, and within it the scan stops at the first counted entry of
     * that sender without a packet id.
     */
    @Override
    public void resetPacketIdsOfSender(@NotNull String sender, int bucketIndex) {
        final Map<TopicKey, AtomicInteger> d = refCounts.get(bucketIndex);
        final Bucket bucket = this.buckets[bucketIndex];
        for (final TopicKey key : d.keySet()) {
            if (!key.isShared()) {
                continue;
            }
            bucket.getEnvironment().executeInExclusiveTransaction(txn -> {
                try (final Cursor cursor = bucket.getStore().openCursor(txn)) {
                    scanFromStart(cursor, key, false, () -> {
                        final ByteIterable valueBytes = cursor.getValue();
                        final String senderId = keyCodec.readSenderId(valueBytes);
                        if (senderId != null && senderId.equals(sender)) {
                            final Message2 m = keyCodec.deserializeValue(valueBytes);
                            if (m.getPacketIdentifier() == 0) {
                                return keyCodec.isUncounted(valueBytes);
                            }
                            if (m instanceof PublishMessage) {
                                final long packetId = keyCodec.readIndex(cursor.getKey());
                                keepMinPacketId(key.getQueueId(), packetId);
                                bucket.getStore()
                                        .put(txn, cursor.getKey(), keyCodec.serializePublish((PublishMessage) m, false, false));
                            }
                        }
                        return true;
                    });
                }
            });
        }
    }

    /**
     * Sets packetIdentifier on the publish and stores it at the same key: with no sender the
     * stored value just gets the id through withPacketId, with one the value is serialized again
     * carrying that sender.
     */
    private void assignPacketId(
            int packetIdentifier, @NotNull PublishMessage publish, @Nullable String senderId,
            @NotNull ByteIterable keyBytes, @NotNull ByteIterable valueBytes,
            @NotNull Bucket bucket, @NotNull Transaction txn, boolean qos0) {
        publish.setPacketIdentifier(packetIdentifier);
        if (senderId == null) {
            bucket.getStore().put(txn, keyBytes, keyCodec.withPacketId(valueBytes, packetIdentifier));
        } else {
            final ByteIterable publishBytes = keyCodec.serializePublishWithSender(publish, senderId, qos0, false);
            bucket.getStore().put(txn, keyBytes, publishBytes);
        }
    }

    /**
     * Marks every remembered entry uncounted, raising removedCounter and lowering the counts once
     * per entry, then empties the list. Entries are re-read by index within the same transaction.
     */
    private void markPendingUncounted(
            int bucketIndex, @NotNull TopicKey key, @NotNull Bucket bucket,
            @NotNull Transaction txn, @NotNull List<Long> pubrelsToDelete, boolean qos0) {
        for (final Long idx : pubrelsToDelete) {
            final ByteIterable keyBytes = keyCodec.serializeKey(key, idx);
            final ByteIterable valueBytes = bucket.getStore().get(txn, keyBytes);
            bucket.getStore().put(txn, keyBytes, keyCodec.markUncounted(valueBytes));
            removedCounter.inc();
            decrementCounts(key, bucketIndex, qos0);
        }
        pubrelsToDelete.clear();
    }

    /**
     * Re-tracks every entry that stays in the bucket's expiry index, which forEachPublish resets
     * first, and hands expired ones to the visitor. filter only limits which queues expire; entries of other queues are
     * still re-tracked.
     */
    private void expireInQueue(@NotNull final TopicKey key, int bucketIndex, @NotNull final EntryVisitor visitor, @NotNull final Predicate<String> filter) {
        // Evaluated once per queue; entries of queues outside the filter are only re-tracked.
        final boolean isInFilter = filter.test(key.getQueueId());
        LinkedList<InflightMessage> messages = getOrCreateInflight(key, bucketIndex);
        Iterator<InflightMessage> iter = messages.iterator();
        while (iter.hasNext()) {
            PublishMessage message = iter.next().publish;
            // Expired in-memory messages are removed with their counters and reported with index
            // 0.
            if (isInFilter && ExpiryCalculator.isExpired(message)) {
                refCount(key, bucketIndex).decrementAndGet();
                adjustQos0Memory(-message.getEstimatedSize());
                adjustClientCount(key, -message.getEstimatedSize());
                payloadStore.decrementReferences(message.getUniqueId());
                iter.remove();
                untrackExpiry(key.getQueueId(), key.isShared(), 0L, message, bucketIndex);
                visitor.accept(key, 0L, message);
            } else {
                trackExpiry(key.getQueueId(), key.isShared(), 0L, message, bucketIndex);
            }
        }
        // Removing with exclusive lock
        final Bucket shard = this.buckets[bucketIndex];
        shard.getEnvironment().executeInExclusiveTransaction(txn -> {
            try (final Cursor cursor = shard.getStore().openCursor(txn)) {
                scanFromStart(cursor, key, false, () -> {
                    final ByteIterable valueBytes = cursor.getValue();
                    final Message2 m = keyCodec.deserializeValue(valueBytes);
                    final boolean own;
                    // Expired pubrels are deleted outright when that setting is on; the filter
                    // does not apply to them.
                    if (m instanceof MessageWrapper) {
                        final MessageWrapper pubrel =
                                (MessageWrapper) m;
                        if (!expirePubrelMessages() ||
                                !ExpiryCalculator.isPubrelExpired(pubrel)) {
                            return true;
                        }
                        decrementCounts(key, bucketIndex,
                                keyCodec.isRetained(valueBytes));
                        cursor.deleteCurrent();
                        metrics.expiredPubrelCounter().inc();
                        return true;
                    } else if (m instanceof PublishMessage) {
                        final PublishMessage publish = (PublishMessage) m;
                        own = publish.getPacketIdentifier() != 0 && publish.getQoS() == Qos.EXACTLY_ONCE;
                        // Assigned QoS 2 publishes are neither expired nor re-tracked unless the
                        // setting allows.
                        if (own && !expireInflightMessages()) {
                            return true;
                        }

                        final ByteIterable keyBytes = cursor.getKey();
                        final long packetId = keyCodec.readIndex(keyBytes);
                        if (!isInFilter || !ExpiryCalculator.isExpired(publish)) {
                            trackExpiry(key.getQueueId(), key.isShared(), packetId, publish, bucketIndex);
                        } else {
                            // Expired publishes stay in the store, marked uncounted; counts drop
                            // only on the first marking.
                            if (!keyCodec.isUncounted(valueBytes)) {
                                shard.getStore().put(txn, keyBytes, keyCodec.markUncounted(valueBytes));
                                decrementCounts(key, bucketIndex, keyCodec.isRetained(valueBytes));
                            }
                            untrackExpiry(key.getQueueId(), key.isShared(), packetId, publish, bucketIndex);
                            visitor.accept(key, packetId, publish);
                        }
                    }
                    return true;
                });
            }
        });
    }

    /**
     * Raises the counters for one stored counted entry: refCount and totalCount always, then
     * either the flagged pair or, for unflagged shared entries, the subscription counter.
     * decrementCounts mirrors it; both must get the entry's own flag or qos0Counts and
     * sharedCounts drift from the store.
     */
    private void incrementCounts(@NotNull TopicKey key, int bucketIndex, boolean qos0) {
        refCount(key, bucketIndex).incrementAndGet();
        totalCount.incrementAndGet();
        if (qos0) {
            qos0Counter(key, bucketIndex).incrementAndGet();
            qos0Count.incrementAndGet();
        } else {
            if (key.isShared()) {
                clientCounter(key.getQueueId()).incrementAndGet();
            }
        }
    }

    /**
     * Exact inverse of incrementCounts for one counted entry.
     */
    private void decrementCounts(@NotNull TopicKey key, int bucketIndex, boolean qos0) {
        refCount(key, bucketIndex).decrementAndGet();
        totalCount.decrementAndGet();
        if (qos0) {
            qos0Counter(key, bucketIndex).decrementAndGet();
            qos0Count.decrementAndGet();
        } else {
            if (key.isShared()) {
                clientCounter(key.getQueueId()).decrementAndGet();
            }
        }
    }

    /**
     * Steps the cursor while the codec reports its key as sorting before the queue prefix
     * (relation 1) and returns the first other relation: 0 for a key inside the queue, 2 when the
     * store has no further entry.
     */
    private int advanceToKey(
            @NotNull ByteIterable keyBytes, @NotNull Cursor cursor, int[] numberOfSteps) {
        int keyRelation = keyCodec.compareKey(keyBytes, cursor.getKey());
        while (keyRelation == 1) {
            keyRelation = stepCursor(keyBytes, cursor, numberOfSteps);
        }
        return keyRelation;
    }

    /**
     * Within the queue, steps past entries that have a packet id or are uncounted, stopping at the
     * first counted entry without one; returns the relation where it stopped.
     */
    private int advanceUntilMatch(
            @NotNull ByteIterable keyBytes, @NotNull Cursor cursor,
            int keyRelation, int[] numberOfSteps) {
        while (keyRelation == 0) {
            final ByteIterable valueBytes = cursor.getValue();
            if (keyCodec.readPacketId(valueBytes) == 0 &&
                    !keyCodec.isUncounted(valueBytes)) {
                break;
            }
            keyRelation = stepCursor(keyBytes, cursor, numberOfSteps);
        }
        return keyRelation;
    }

    /**
     * Moves one entry forward and returns the new relation, or 2 at the end of the store; each
     * successful step is counted for the cursor-step metric.
     */
    private int stepCursor(
            @NotNull ByteIterable keyBytes, @NotNull Cursor cursor, int[] numberOfSteps) {
        if (!cursor.getNext()) {
            return 2;
        }
        numberOfSteps[0] += 1;
        return keyCodec.compareKey(keyBytes, cursor.getKey());
    }

    /**
     * Positions the cursor at the first key at or after the queue's key for packetId and scans the
     * rest of the queue from there.
     */
    private void scanFromKey(
            @NotNull Cursor cursor, @NotNull TopicKey queueKey,
            long packetId, boolean qos0, @NotNull CursorVisitor visitor) {
        final ByteIterable keyBytes = keyCodec.serializeKey(queueKey, packetId);
        final ByteIterable baseBytes = keyCodec.serializeKeyPrefix(queueKey);
        // Jump to the first relevant position
        final ByteIterable firstMatchingKey = cursor.getSearchKeyRange(keyBytes);
        if (firstMatchingKey == null) {
            // If we get null, there are no relevant keys at all
            return;
        }
        scanCursor(cursor, baseBytes, qos0, visitor, queueKey);
    }

    /**
     * Positions the cursor at the queue's first key and scans the queue. In skip-to-unassigned
     * mode (qos0 true) it starts at the cached index for the queue id when one exists, and only
     * counted entries without a packet id are visited. A null from getSearchKeyRange means no key
     * at or after the position, so nothing is visited.
     */
    private void scanFromStart(
            @NotNull Cursor cursor, @NotNull TopicKey queueKey, boolean qos0,
            @NotNull CursorVisitor visitor) {
        final ByteIterable baseBytes = keyCodec.serializeKeyPrefix(queueKey);
        if (!qos0) {
            // Jump to the first relevant position
            final ByteIterable firstMatchingKey = cursor.getSearchKeyRange(baseBytes);
            if (firstMatchingKey == null) {
                // If we get null, there are no relevant keys at all
                return;
            }
        } else {
            // Jump to the first relevant position
            final Long existingId = sharedPacketIds.getIfPresent(queueKey.getQueueId());
            if (existingId != null) {
                final ByteIterable firstMatchingKey =
                        cursor.getSearchKeyRange(keyCodec.serializeKey(queueKey, existingId));
                if (firstMatchingKey == null) {
                    // If we get null, there are no relevant keys at all
                    return;
                }
            } else {
                final ByteIterable firstMatchingKey = cursor.getSearchKeyRange(baseBytes);
                if (firstMatchingKey == null) {
                    // If we get null, there are no relevant keys at all
                    return;
                }
            }
        }
        scanCursor(cursor, baseBytes, qos0, visitor, queueKey);
    }

    /**
     * Feeds each entry of the queue to visitor while it returns true and the cursor stays inside
     * the queue prefix. In skip-to-unassigned mode the cursor first moves to the next counted
     * entry without a packet id before every call. The step count goes to cursorStepCounter once,
     * at either exit.
     */
    private void scanCursor(
            @NotNull Cursor cursor, @NotNull ByteIterable keyBytes, boolean qos0,
            @NotNull CursorVisitor visitor, @NotNull TopicKey queueKey) {
        // Jump to the first relevant position
        final int[] numberOfSteps = new int[1];
        int keyRelation = advanceToKey(keyBytes, cursor, numberOfSteps);
        // Skip to the first counted message without a packet identifier
        if (qos0) {
            keyRelation = advanceUntilMatch(keyBytes, cursor, keyRelation, numberOfSteps);
            // For shared queues the index reached at the start is remembered, only ever moving
            // forward; keepMinPacketId moves it back when ids are cleared.
            if (queueKey.isShared()) {
                final ByteIterable currentBytes = cursor.getKey();
                final long packetId = keyCodec.readIndex(currentBytes);
                keepMaxPacketId(queueKey.getQueueId(), packetId);
            }
        }
        while (keyRelation == 0) {
            final boolean evaluationResult = visitor.call();
            if (!evaluationResult) {
                // Return if we are told to stop
                cursorStepCounter.inc(numberOfSteps[0]);
                return;
            }
            // Step cursor
            keyRelation = stepCursor(keyBytes, cursor, numberOfSteps);
            if (qos0) {
                keyRelation = advanceUntilMatch(keyBytes, cursor, keyRelation, numberOfSteps);
            }
        }
        cursorStepCounter.inc(numberOfSteps[0]);
    }

    /**
     * Counter per shared subscription, created on first use and keyed by the id without its shard
     * suffix.
     */
    @NotNull
    private AtomicInteger clientCounter(@NotNull String id) {
        final String id0 = SharedSubscriptionManager.stripShardSuffix(id);
        return sharedCounts.computeIfAbsent(id0, (key) -> new AtomicInteger());
    }

    /**
     * Unlike countPublishes, this creates a zero counter for an unknown key, which makes the queue
     * visible to key iterations.
     */
    @NotNull
    private AtomicInteger refCount(@NotNull TopicKey key, int bucketIndex) {
        final Map<TopicKey, AtomicInteger> m = refCounts.get(bucketIndex);
        return getOrCreateCounter(key, m);
    }

    @NotNull
    private AtomicInteger qos0Counter(@NotNull TopicKey key, int bucketIndex) {
        final Map<TopicKey, AtomicInteger> m = qos0Counts.get(bucketIndex);
        return getOrCreateCounter(key, m);
    }

    /**
     * A plain get followed by put, not an atomic computeIfAbsent.
     */
    @NotNull
    private AtomicInteger getOrCreateCounter(
            @NotNull TopicKey key, @NotNull Map<TopicKey, AtomicInteger> refCounts) {
        final AtomicInteger result = refCounts.get(key);
        if (result != null) {
            return result;
        }
        final AtomicInteger refCount = new AtomicInteger();
        refCounts.put(key, refCount);
        return refCount;
    }

    /**
     * Creates and stores an empty list for an unknown key, so even read-only callers add one this
     * way. The lists are plain LinkedLists.
     */
    @NotNull
    private LinkedList<InflightMessage> getOrCreateInflight(@NotNull TopicKey key, int bucketIndex) {
        final Map<TopicKey, LinkedList<InflightMessage>> r = inflight.get(bucketIndex);
        final LinkedList<InflightMessage> inflightPackets = r.get(key);
        if (inflightPackets != null) {
            return inflightPackets;
        }
        final LinkedList<InflightMessage> result = new LinkedList<>();
        r.put(key, result);
        return result;
    }

    /**
     * Reads without creating a list; an unknown key counts as 0.
     */
    private int inflightSize(@NotNull TopicKey key, int bucketIndex) {
        final LinkedList<InflightMessage> existing = inflight.get(bucketIndex).get(key);
        return existing != null ? existing.size() : 0;
    }

    /**
     * Read from configuration on every call, not cached.
     */
    private boolean expireInflightMessages() {
        return config.getBoolean("publish.expire-inflight-messages");
    }

    private boolean expirePubrelMessages() {
        return config.getBoolean("publish.expire-inflight-pubrel");
    }

    /**
     * Removes an entry from the expiry index under the same bucket, timestamp, interval, queue,
     * index, unique id and QoS it was added with; skipped when fast expiry is off or the message
     * has no expiry.
     */
    private void untrackExpiry(
            @NotNull String id, boolean shared, long packetId, @NotNull PublishMessage publish,
            int bucket) {
        if (isExpiryEnabled() && ExpiryCalculator.hasExpiry(publish)) {
            expiryManager.remove(bucket, publish.getTimestamp(), publish.getExpiryInterval(), id, shared, packetId,
                    publish.getUniqueId(), publish.getQoS());
        }
    }

    /**
     * Adds an entry to the expiry index when fast expiry is on, the message has an expiry and the
     * index can hold its time for this bucket. In-memory messages are tracked with index 0.
     */
    public void trackExpiry(
            @NotNull String id, boolean shared, long packetId, @NotNull PublishMessage publish,
            int bucket) {
        final long expirationTime = publish.getTimestamp();
        final long timeToLive = publish.getExpiryInterval();
        if (isExpiryEnabled() && ExpiryCalculator.hasExpiry(publish) &&
                expiryManager.canTrack(bucket, expirationTime, timeToLive)) {
            expiryManager.add(bucket, expirationTime, timeToLive, id, shared, packetId,
                    publish.getUniqueId(), publish.getQoS());
        }
    }

    private boolean isExpiryEnabled() {
        return FastExpiryUtil.isFastExpiryEnabled(flags);
    }

    /**
     * Tallies topics by reserved prefix: $expired/, $dropped/ and $dead/ each have a counter, and
     * other topics count nothing. The topic must not be empty, since its first character is read.
     */
    private void countDiscardReason(@NotNull String reason) {
        if (reason.charAt(0) == '$') {
            if (reason.startsWith("$expired/")) {
                metrics.expiredTopicCounter().inc();
            } else if (reason.startsWith("$dropped/")) {
                metrics.droppedTopicCounter().inc();
            } else if (reason.startsWith("$dead/")) {
                metrics.deadTopicCounter().inc();
            }
        }
    }

    /**
     * Delegates to filterQueueKeys, so the matched queues are deleted as well as returned.
     */
    @NotNull
    @Override
    public Set getTopicKeys(@NotNull StringMatcher filter, int bucketIndex) {
        return filterQueueKeys(filter, bucketIndex);
    }

    /**
     * In-memory queue entry: the publish plus the flag it was queued with, reported as the
     * retained flag of its SubscriptionEntry.
     */
    private static class InflightMessage {

        @NotNull
        private final PublishMessage publish;
        private final boolean flagged;

        private InflightMessage(@NotNull final PublishMessage publish, final boolean flagged) {
            this.publish = publish;
            this.flagged = flagged;
        }
    }

    /**
     * Called once per visited entry while the cursor sits on it; true continues the scan, false
     * stops it.
     */
    private interface CursorVisitor {
        boolean call();
    }

    /**
     * Mutable byte total that lambdas can add to, carried through one paging call.
     */
    private static class ByteTally {
        int byteCount = 0;
    }

    /**
     * Immutable triple of total, primary and secondary counts returned by the statistics
     * suppliers.
     */
    private static class QueueSizes {
        final long total;
        final long primary;
        final long secondary;

        private QueueSizes(final long total, final long primary, final long secondary) {
            this.total = total;
            this.primary = primary;
            this.secondary = secondary;
        }

        public long getTotal() {
            return total;
        }

        public long getPrimary() {
            return primary;
        }

        public long getSecondary() {
            return secondary;
        }
    }

    /**
     * Result of getPublishBatch: the keys unknown to the bucket and the queue ids of shared keys
     * it knows.
     */
    public static class VectorClockDiff {

        @NotNull
        private final ImmutableSet<TopicKey> missingKeys;
        @NotNull
        private final ImmutableSet<String> sharedQueueIds;

        public VectorClockDiff(@NotNull ImmutableSet<TopicKey> missingQueues,
                               @NotNull ImmutableSet<String> knownSharedQueues) {
            this.missingKeys = missingQueues;
            this.sharedQueueIds = knownSharedQueues;
        }

        @NotNull
        public ImmutableSet<TopicKey> getMissingKeys() {
            return missingKeys;
        }

        @NotNull
        public ImmutableSet<String> getSharedQueueIds() {
            return sharedQueueIds;
        }
    }
}
