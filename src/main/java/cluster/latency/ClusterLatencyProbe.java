/*
 * Measures, at a fixed interval, how long a ping request takes to reach each other cluster node,
 * and exposes the last result per node as a gauge in the metric registry. schedule starts one
 * repeating task on the worker executor. Each run rebuilds the set of peers, which is every node
 * whose id differs from messageSender.getClusterName(). It then drops the map entries and gauges
 * of nodes that are gone, and asks the version client to compare each peer against "4.5.0". A peer
 * is pinged only when that result is non-negative. The latencies map and its AtomicLong values are
 * shared by the scheduled task, the future callbacks and the gauges, which may run on different
 * threads.
 */
package cluster.latency;

import cluster4.ClusterStore;

import config2.ConfigReader;

import app.runtime.ThrowableHelper;

import app.cluster4.ClusterContext;

import app.guice.annotations.WorkerExecutor;

import cluster5.ClusterMessenger;

import bucket.BucketRegistry;

import ping.PingRequest;

import qualifiers.ClusterQualifier;

import com.codahale.metrics.MetricRegistry;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.util.concurrent.FutureCallback;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.ListeningScheduledExecutorService;
import com.google.common.util.concurrent.MoreExecutors;
import com.hivemq.bootstrap.ioc.lazysingleton.LazySingleton;
import com.hivemq.extension.sdk.api.annotations.NotNull;

import java.util.Iterator;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;
import java.util.stream.Collectors;

import javax.inject.Inject;

import com.hivemq.extension.sdk.api.annotations.Nullable;

/**
 * Cluster ping latency probe
 *
 */
@LazySingleton
public class ClusterLatencyProbe {
    private final @NotNull ClusterMessenger messageSender;
    private final @NotNull ClusterStore versionClient;
    private final @NotNull BucketRegistry clusterNodes;
    private final @NotNull ListeningScheduledExecutorService executor;
    private final @NotNull MetricRegistry metricRegistry;
    @VisibleForTesting
    final @NotNull ConcurrentHashMap<String, AtomicLong> latencies;
    /**
     * Read once at construction: if the cluster context is not started then, schedule never starts
     * the task, even if the context starts later.
     */
    private final boolean enabled;
    /**
     * Taken from config key "cluster.ping.schedule" and used both as the initial delay and as the
     * gap between runs.
     */
    private final int pingScheduleMillis;

    /**
     * Both the enabled flag and the ping interval are fixed here, so later config or context
     * changes have no effect on this instance.
     */
    @Inject
    public ClusterLatencyProbe(final @NotNull ClusterMessenger messageSender,
                               final @NotNull ClusterContext clusterContext,
                               final @NotNull ClusterStore versionClient,
                               final @NotNull ConfigReader configReader,
                               final @ClusterQualifier @NotNull BucketRegistry clusterNodes,
                               final @WorkerExecutor @NotNull ListeningScheduledExecutorService executor,
                               final @NotNull MetricRegistry metricRegistry) {
        this.messageSender = messageSender;
        this.versionClient = versionClient;
        this.clusterNodes = clusterNodes;
        this.executor = executor;
        this.metricRegistry = metricRegistry;
        this.latencies = new ConcurrentHashMap<>();
        this.enabled = clusterContext.isStarted();
        this.pingScheduleMillis = configReader.getInt("cluster." + "ping.schedule");
    }

    public void schedule() {
        if (!enabled) {
            return;
        }

        // With fixed delay, the next run starts pingScheduleMillis after the previous run returns,
        // so runs never overlap. Example: with 1000 ms the first run starts 1 s after schedule.
        // Pings sent in one run can still be in flight when the next run starts, because their
        // callbacks complete asynchronously.
        executor.scheduleWithFixedDelay(() -> {
            final Set<String> clusterNodes = this.clusterNodes.getNodes().stream()
                    .filter(node -> !node.equals(messageSender.getClusterName()))
                    .collect(Collectors.toSet());
            // The gauge is removed before the entry, so a departed node stops reporting a stale
            // latency. The ConcurrentHashMap key-set iterator supports remove while callbacks may
            // insert concurrently.
            final Iterator<String> iterator = latencies.keySet().iterator();
            while (iterator.hasNext()) {
                final String nodeId = iterator.next();

                if (!clusterNodes.contains(nodeId)) {
                    metricRegistry.remove(latencyMetricName(nodeId));
                    iterator.remove();
                }
            }

            // The version check is repeated for every peer on every run, so a node can start or
            // stop being pinged between runs.
            for (final String nodeId : clusterNodes) {
                final FutureCallback<Integer> callback = new FutureCallback<Integer>() {
                    @Override
                    public void onFailure(final @NotNull Throwable t) {
                        ThrowableHelper.logError("Exception at comparing node versions: ", t);
                    }

                    @Override
                    public void onSuccess(final @Nullable Integer result) {
                        // only nodes with a non-negative comparison result are pinged
                        if (result == null || result < 0) {
                            return;
                        }

                        // In a ConcurrentHashMap, computeIfAbsent runs the mapping function at
                        // most once per absent key, so each node's gauge is registered once even
                        // when callbacks race.
                        final AtomicLong latency = latencies.computeIfAbsent(nodeId, nodeId1 -> {
                            final AtomicLong latency1 = new AtomicLong();
                            // The gauge reads latency1 on every poll, so it always shows the
                            // latest value, including -1 after a cancelled ping.
                            metricRegistry.gauge(latencyMetricName(nodeId), () -> latency1::get);
                            return latency1;
                        });
                        // nanoTime is monotonic, so the measured span is not affected by
                        // wall-clock changes. It is taken right before sending so that the lookup
                        // of the version check is not counted.
                        final long startNanos = System.nanoTime();
                        messageSender.sendRequestToAddress(PingRequest.INSTANCE, messageSender.lookupAddress(nodeId), Void.class, MoreExecutors.directExecutor())
                                .addCallback(new LatencyCallback(startNanos, latency));
                    }
                };

                // The direct executor makes the comparison's completion, and so the callback
                // below, run on whichever thread completes the future.
                final ListenableFuture<Integer> future = versionClient.compareNodeVersionAsync(nodeId, "4.5.0", MoreExecutors.directExecutor());

                Futures.addCallback(future, callback, MoreExecutors.directExecutor());
            }
        }, pingScheduleMillis, pingScheduleMillis, TimeUnit.MILLISECONDS);
    }

    /**
     * Example: node id "n1" yields a name ending in ".latency.n1.request". The same name is used
     * for registration and removal, so both must go through this method.
     */
    private static @NotNull String latencyMetricName(final @NotNull String nodeId) {
        return "com.hivemq.internal.jgroups.latency." + nodeId + ".request";
    }

}
