/*
 * Keeps dropped-message metrics in memory. Listeners registered in initialize route each client or
 * shared-group drop into recordBrabeVex or recordSharedBrabeVex. Those methods stamp a last-seen
 * time per reason and bump counters in size-capped maps of ClientMetrics and GroupMetrics. On the
 * scheduler, MetricWriterTask periodically runs writeSnapshot, which copies registry counter
 * totals into the SlidingWindowStore under interval-aligned timestamps, and CleanupTask removes
 * map entries idle past a retention period. initialize must run before recording or snapshotting,
 * because it sets the size limits, the interval and the store.
 */
package minetra;

import com.codahale.metrics.Counter;
import com.codahale.metrics.MetricRegistry;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.collect.ImmutableMap;
import com.google.common.util.concurrent.ListeningExecutorService;
import com.google.common.util.concurrent.ListeningScheduledExecutorService;
import com.hivemq.bootstrap.ioc.lazysingleton.LazySingleton;
import com.hivemq.extension.sdk.api.annotations.NotNull;

import app.metrics2.MetricNames;
import app.cluster4.ClusterIdGenerator;
import config2.ConfigReader;
import controlcenter.ControlCenterExecutor;
import extension.DroppedMessageRegistry;
import app.runtime.DashboardEvents;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

import javax.annotation.PostConstruct;
import javax.inject.Inject;

import net.logstash.logback.argument.StructuredArguments;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@LazySingleton
public class LocalBrabeVexMetrics implements BrabeVexMetrics {
    private static final Logger LOG = LoggerFactory.getLogger(LocalBrabeVexMetrics.class);

    /**
     * Created in initialize and null before it runs, so getSlidingWindowStore and writeSnapshot
     * depend on that call.
     */
    private SlidingWindowStore slidingWindowStore;

    /**
     * Per-client counters keyed by client id. New ids are admitted only below clientMapMaxSize,
     * and CleanupTask prunes idle entries.
     */
    @NotNull
    private final ConcurrentHashMap<String, ClientMetrics> clientMetrics;

    @NotNull
    private final ConcurrentHashMap<String, GroupMetrics> groupMetrics;

    @NotNull
    private final ConfigReader configuration;

    @NotNull
    private final ListeningScheduledExecutorService scheduler;

    @NotNull
    private final ListeningExecutorService executor;

    @NotNull
    private final ClusterIdGenerator nodeIdProvider;

    @NotNull
    private final MetricRegistry metricRegistry;

    /**
     * Sampling interval in millis, used to align snapshot timestamps and passed to
     * SlidingWindowStore. A value of zero makes writeSnapshot throw ArithmeticException on its
     * division, which MetricWriterTask catches and logs.
     */
    private int timestampInterval;
    private int clientMapMaxSize;
    private int groupMapMaxSize;

    /**
     * Epoch millis of the last drop for each reason, 0 until the first drop. The fields are
     * volatile so getLastDroppedTime sees writes from recording threads without locking. Inbound
     * and outbound extension drops share extensionPreventedTime.
     */
    private volatile long internalErrorTime;
    private volatile long clientQueueFullTime;
    private volatile long extensionPreventedTime;
    private volatile long qos0MemoryTime;
    private volatile long qos0ChannelTime;
    private volatile long maxPacketSizeTime;
    private volatile long sharedInternalErrorTime;
    private volatile long sharedQos0MemoryTime;
    private volatile long sharedClientQueueFullTime;

    @VisibleForTesting
    MetricWriterTask writeTask;

    @VisibleForTesting
    CleanupTask cleanupTask;

    private final DroppedMessageRegistry eventRegistry;

    @Inject
    public LocalBrabeVexMetrics(final @NotNull ConfigReader configuration,
                                      final @ControlCenterExecutor @NotNull ListeningScheduledExecutorService scheduler,
                                      final @ControlCenterExecutor @NotNull ListeningExecutorService executor,
                                      final @NotNull ClusterIdGenerator nodeIdProvider,
                                      final @NotNull DroppedMessageRegistry registry,
                                      final @NotNull MetricRegistry metricRegistry) {
        this.configuration = configuration;
        this.scheduler = scheduler;
        this.executor = executor;
        this.nodeIdProvider = nodeIdProvider;
        this.eventRegistry = registry;
        this.metricRegistry = metricRegistry;
        clientMetrics = new ConcurrentHashMap<>();
        groupMetrics = new ConcurrentHashMap<>();
    }

    @PostConstruct
    @Override
    public void initialize() {
        // Only the id and the reason from each event are used. For shared drops, the group id is
        // the map key.
        eventRegistry.addClientDropListener((clientId, eventType, reason, subscriberCount, groupName) -> recordBrabeVex(clientId, reason));
        eventRegistry.addSharedDropListener((groupId, eventType, reason, publisherId, topic) -> recordSharedBrabeVex(groupId, reason));

        final int maxSize = configuration.getInt("control-center.local.dropped.message.total.metric.map.max.size");
        this.timestampInterval = configuration.getInt("control-center.local.dropped.message.total.metric.timestamp.interval");
        this.clientMapMaxSize = configuration.getInt("control-center.local.dropped.message.client.metric.map.max.size");
        this.groupMapMaxSize = configuration.getInt("control-center.local.dropped.message.group.metric.map.max.size");

        // The store keeps up to maxSize samples per history and is tagged with this node's cluster
        // id.
        this.slidingWindowStore = new SlidingWindowStore(maxSize, timestampInterval);
        this.slidingWindowStore.setCurrentId(nodeIdProvider.getClusterId());

        final int schedulerDelay = configuration.getInt("control-center.local.dropped.message.total.metric.write.scheduler.delay");

        final long initialCleanDelay = configuration.getLong("control-center.local.dropped.message.metric.initial.clean.delay");
        final long cleanDelay = configuration.getLong("control-center.local.dropped.message.metric.clean.delay");
        this.writeTask = new MetricWriterTask();
        // The initial clean delay is also the retention period, while cleanDelay only sets how
        // often the check repeats. For example, with an initial delay of 60000 and a clean delay
        // of 10000, the first check runs after a minute and then every ten seconds. Each check
        // evicts entries idle for over a minute.
        this.cleanupTask = new CleanupTask(initialCleanDelay);

        // With a fixed delay, each run starts only after the previous one finishes, so snapshot
        // runs never overlap each other.
        scheduler.scheduleWithFixedDelay(writeTask, schedulerDelay, schedulerDelay, TimeUnit.MILLISECONDS);
        scheduler.scheduleWithFixedDelay(cleanupTask, initialCleanDelay, cleanDelay, TimeUnit.MILLISECONDS);
    }

    @Override
    public void recordBrabeVex(final @NotNull String clientId, final @NotNull BrabeVexReason reason) {
        // The time is stamped before the size check, so it updates even for a client that is not
        // tracked.
        recordTimestamp(reason);
        // New clients are only tracked while the map is below its size limit.
        ClientMetrics clientMetric = clientMetrics.computeIfAbsent(clientId, (k) -> {
            // Inside computeIfAbsent the key is absent, so get returns null, and a null result
            // stores nothing. At the cap, an unknown client therefore yields null and its drop is
            // skipped below. For example, with a limit of 2 and clients a and b tracked, a drop
            // for c is not counted, while further drops for a still count.
            if (clientMetrics.size() < clientMapMaxSize) {
                return new ClientMetrics();
            } else {
                return clientMetrics.get(clientId);
            }
        });
        if (clientMetric == null) {
            return;
        }
        // Only client reasons are counted. Shared and consumer reasons reach the default branch,
        // which logs and returns before lastUpdated is set. An entry newly created for such a
        // reason keeps zero counts.
        switch (reason) {
            case INTERNAL_ERROR:
                clientMetric.incrementInternalErrorCount();
                break;
            case CLIENT_MESSAGE_QUEUE_FULL:
                clientMetric.incrementClientQueueFullCount();
                break;
            case EXTENSION_PREVENTED_INBOUND:
            case EXTENSION_PREVENTED_OUTBOUND:
                clientMetric.incrementExtensionPreventedCount();
                break;
            case QOS_0_MEMORY_EXCEEDED:
                clientMetric.incrementQos0MemoryExceededCount();
                break;
            case QOS_0_CHANNEL_NOT_WRITABLE:
                clientMetric.incrementQos0ChannelNotWrittenCount();
                break;
            case MAX_PACKET_SIZE_EXCEEDED:
                clientMetric.incrementMaxPacketSizeExceededCount();
                break;
            default:
                LOG.debug("Unknown dropped message type '{}' for client: '{}'", reason.name(), StructuredArguments.value("clientId", clientId));
                return;
        }
        // Refreshing lastUpdated keeps the entry from being removed by CleanupTask.
        clientMetric.setLastUpdated(System.currentTimeMillis());
    }

    @Override
    public void recordSharedBrabeVex(final @NotNull String groupId, final @NotNull BrabeVexReason reason) {
        // As with clients, the time is stamped and a new entry may be created before the reason is
        // checked. Only the three SHARED_ reasons change counters.
        recordTimestamp(reason);
        // New groups are only tracked while the map is below its size limit.
        GroupMetrics groupMetric = groupMetrics.computeIfAbsent(groupId, (k) -> {
            // At groupMapMaxSize an unknown group id maps to null, so its drop is not counted.
            if (groupMetrics.size() < groupMapMaxSize) {
                return new GroupMetrics();
            } else {
                return groupMetrics.get(groupId);
            }
        });
        if (groupMetric == null) {
            return;
        }
        switch (reason) {
            case SHARED_INTERNAL_ERROR:
                groupMetric.incrementSharedInternalErrorCount();
                break;
            case SHARED_CLIENT_MESSAGE_QUEUE_FULL:
                groupMetric.incrementSharedClientQueueFullCount();
                break;
            case SHARED_QOS_0_MEMORY_EXCEEDED:
                groupMetric.incrementSharedQos0MemoryExceededCount();
                break;
            default:
                LOG.debug("Unknown dropped message type '{}' for group: '{}'", reason.name(), groupId);
                return;
        }
        groupMetric.setLastUpdated(System.currentTimeMillis());
    }

    @Override
    public void clearClientMetrics() {
        // Emptying the map lets new ids be admitted again up to the cap. Last-seen times and the
        // sliding window are not affected.
        clientMetrics.clear();
    }

    @Override
    public void clearGroupMetrics() {
        groupMetrics.clear();
    }

    @NotNull
    @Override
    public ImmutableMap<String, ClientMetrics> getClientMetrics() {
        // The returned map is a point-in-time copy of the entries, but its values are the live
        // ClientMetrics objects, which keep changing.
        return ImmutableMap.copyOf(clientMetrics);
    }

    @NotNull
    @Override
    public ImmutableMap<String, GroupMetrics> getGroupMetrics() {
        return ImmutableMap.copyOf(groupMetrics);
    }

    @NotNull
    @Override
    public SlidingWindowStore getSlidingWindowStore() {
        return slidingWindowStore;
    }

    @Override
    public void writeSnapshot() {
        // Rounds down to a multiple of the interval, so samples land on fixed boundaries. For
        // example, a time of 12345 with an interval of 5000 gives 10000. Two snapshots within one
        // interval share a key, and the later value replaces the earlier. Only the six
        // client-reason totals are sampled; shared reasons get no history in the store.
        final long alignedTimestamp = (System.currentTimeMillis() / timestampInterval) * timestampInterval;
        recordInternalErrorSample(alignedTimestamp);
        recordClientQueueFullSample(alignedTimestamp);
        recordExtensionPreventedSample(alignedTimestamp);
        recordQos0MemorySample(alignedTimestamp);
        recordQos0ChannelSample(alignedTimestamp);
        recordMaxPacketSizeSample(alignedTimestamp);
        // The dashboard event fires after all six histories are written.
        DashboardEvents.trigger(DashboardEvents.DROPPED_MESSAGES);
    }

    @Override
    public long getLastDroppedTime(@NotNull final BrabeVexReason reason) {
        // INBOUND and OUTBOUND report one shared time. SHARED_CLIENT_MESSAGE_QUEUE_FULL and every
        // reason without its own case, such as the CONSUMER_ ones, go to the default and report
        // sharedClientQueueFullTime.
        switch (reason) {
            case INTERNAL_ERROR:
                return internalErrorTime;
            case CLIENT_MESSAGE_QUEUE_FULL:
                return clientQueueFullTime;
            case EXTENSION_PREVENTED_INBOUND:
            case EXTENSION_PREVENTED_OUTBOUND:
                return extensionPreventedTime;
            case QOS_0_MEMORY_EXCEEDED:
                return qos0MemoryTime;
            case QOS_0_CHANNEL_NOT_WRITABLE:
                return qos0ChannelTime;
            case MAX_PACKET_SIZE_EXCEEDED:
                return maxPacketSizeTime;
            case SHARED_INTERNAL_ERROR:
                return sharedInternalErrorTime;
            case SHARED_QOS_0_MEMORY_EXCEEDED:
                return sharedQos0MemoryTime;
            case SHARED_CLIENT_MESSAGE_QUEUE_FULL:
            default:
                return sharedClientQueueFullTime;
        }
    }

    /**
     * Sets the field that getLastDroppedTime reads for the reason. CONSUMER_ reasons match no case
     * and leave every time unchanged.
     */
    private void recordTimestamp(final @NotNull BrabeVexReason reason) {
        long now = System.currentTimeMillis();
        switch (reason) {
            case INTERNAL_ERROR:
                internalErrorTime = now;
                break;
            case CLIENT_MESSAGE_QUEUE_FULL:
                clientQueueFullTime = now;
                break;
            case EXTENSION_PREVENTED_INBOUND:
            case EXTENSION_PREVENTED_OUTBOUND:
                extensionPreventedTime = now;
                break;
            case QOS_0_MEMORY_EXCEEDED:
                qos0MemoryTime = now;
                break;
            case QOS_0_CHANNEL_NOT_WRITABLE:
                qos0ChannelTime = now;
                break;
            case MAX_PACKET_SIZE_EXCEEDED:
                maxPacketSizeTime = now;
                break;
            case SHARED_INTERNAL_ERROR:
                sharedInternalErrorTime = now;
                break;
            case SHARED_CLIENT_MESSAGE_QUEUE_FULL:
                sharedClientQueueFullTime = now;
                break;
            case SHARED_QOS_0_MEMORY_EXCEEDED:
                sharedQos0MemoryTime = now;
                break;
            default:
                break;
        }
    }

    /**
     * Samples the cumulative registry counter, not the per-client counts kept here. A counter that
     * is not registered yet is recorded as 0.
     */
    private void recordInternalErrorSample(final long alignedTimestamp) {
        final Counter metricCounter = metricRegistry.getCounters().get(MetricNames.DROPPED_MESSAGE_INTERNAL_ERROR.getName());
        slidingWindowStore.recordInternalError(alignedTimestamp,
                metricCounter != null ? metricCounter.getCount() : 0);
    }

    private void recordClientQueueFullSample(final long alignedTimestamp) {
        final Counter metricCounter = metricRegistry.getCounters().get(MetricNames.DROPPED_MESSAGE_CLIENT_QUEUE_FULL.getName());
        slidingWindowStore.recordClientQueueFull(alignedTimestamp,
                metricCounter != null ? metricCounter.getCount() : 0);
    }

    private void recordExtensionPreventedSample(final long alignedTimestamp) {
        final Counter metricCounter = metricRegistry.getCounters().get(MetricNames.DROPPED_MESSAGE_EXTENSION_PREVENTED.getName());
        slidingWindowStore.recordExtensionPrevented(alignedTimestamp,
                metricCounter != null ? metricCounter.getCount() : 0);
    }

    private void recordQos0MemorySample(final long alignedTimestamp) {
        final Counter metricCounter = metricRegistry.getCounters().get(MetricNames.DROPPED_MESSAGE_QOS_0_MEMORY_EXCEEDED.getName());
        slidingWindowStore.recordQos0Memory(alignedTimestamp,
                metricCounter != null ? metricCounter.getCount() : 0);
    }

    private void recordQos0ChannelSample(final long alignedTimestamp) {
        final Counter metricCounter = metricRegistry.getCounters().get(MetricNames.DROPPED_MESSAGE_QOS_0_CHANNEL_NOT_WRITABLE.getName());
        slidingWindowStore.recordQos0Channel(alignedTimestamp,
                metricCounter != null ? metricCounter.getCount() : 0);
    }

    private void recordMaxPacketSizeSample(final long alignedTimestamp) {
        final Counter metricCounter = metricRegistry.getCounters().get(MetricNames.DROPPED_MESSAGE_MAX_PACKET_SIZE_EXCEEDED.getName());
        slidingWindowStore.recordMaxPacketSize(alignedTimestamp,
                metricCounter != null ? metricCounter.getCount() : 0);
    }


    /**
     * Exceptions are caught and logged, because an exception escaping a scheduleWithFixedDelay
     * task stops all of its later runs.
     */
    class MetricWriterTask implements Runnable {

        @Override
        public void run() {
            try {
                LocalBrabeVexMetrics.this.writeSnapshot();
            } catch (Exception e) {
                LocalBrabeVexMetrics.LOG.debug("Exception thrown while writing in local in memory dropped message store: ", e);
            }
        }
    }

    class CleanupTask implements Runnable {

        /**
         * Maximum idle time in millis before an entry is removed.
         */
        private final long retentionMillis;

        CleanupTask(final long retentionMillis) {
            this.retentionMillis = retentionMillis;
        }

        @Override
        public void run() {
            final long now = System.currentTimeMillis();
            // Expired keys are collected in one pass and removed in a second. For example, with a
            // retention of 60000, an entry last updated 60001 ms ago is removed and one updated
            // exactly 60000 ms ago stays, because the test is strictly greater.
            final List<String> expiredClients = new ArrayList<>();
            for (final Map.Entry<String, ClientMetrics> entry : clientMetrics.entrySet()) {
                if (now - entry.getValue().getLastUpdated() > this.retentionMillis) {
                    expiredClients.add(entry.getKey());
                }
            }
            for (final String clientId : expiredClients) {
                clientMetrics.remove(clientId);
            }

            // Groups are pruned by the same rule and retention as clients.
            final List<String> expiredGroups = new ArrayList<>();
            for (final Map.Entry<String, GroupMetrics> entry : groupMetrics.entrySet()) {
                if (now - entry.getValue().getLastUpdated() > this.retentionMillis) {
                    expiredGroups.add(entry.getKey());
                }
            }
            for (final String groupId : expiredGroups) {
                groupMetrics.remove(groupId);
            }
        }
    }
}
