/*
 * Serves cluster-wide dropped message metrics: local metrics come straight from this node's
 * BrabeVexMetrics, while refreshCluster and resetCluster send one request per node id from the
 * BucketRegistry and join the answers with Futures.allAsList. A refresh clears the inherited
 * client and shared-group maps, then lets a MetricsMergeCallback per node sum that node's
 * MetricStores into them. The nested AnalyticsCollectTask, returned by getCollectRunnable,
 * separately fills the inherited node map with each node's SlidingWindowStore, drops nodes no
 * longer listed and posts an event on success. All request callbacks are given callbackExecutor.
 */
package metrics.dropped;

import controlcenter.ControlCenterExecutor;
import controlcenter.model.CountingEventBus;
import controlcenter.model.GuestSubject;
import config2.ConfigReader;
import qualifiers.ClusterQualifier;
import bucket.BucketRegistry;
import cluster5.ClusterMessenger;

import brabevex.BrabeVexMetricClearRequest;
import brabevex.BrabeVexMetricGetRequest;
import brabevex.BrabeVexMetricMapsGetRequest;
import minetra.ClientMetrics;
import minetra.BrabeVexMetrics;
import minetra.GroupMetrics;
import minetra.MetricStores;
import minetra.SlidingWindowStore;

import app.dropped.BrabeVexMetricClearRequestCallback;
import app.dropped.BrabeVexMetricGetRequestCallback;
import app.dropped.BrabeVexMetricMapsGetRequestCallback;

import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableMap;
import com.google.common.util.concurrent.FutureCallback;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.ListeningExecutorService;
import com.google.common.util.concurrent.ListeningScheduledExecutorService;
import com.google.common.util.concurrent.SettableFuture;
import com.hivemq.bootstrap.ioc.lazysingleton.LazySingleton;
import com.hivemq.extension.sdk.api.annotations.NotNull;
import com.hivemq.extension.sdk.api.annotations.Nullable;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.inject.Inject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@LazySingleton
public class BrabeVexMetricsManager extends AbstractBrabeVexMetrics implements BrabeVexMetricsService {

    private static final Logger logger = LoggerFactory.getLogger(BrabeVexMetricsManager.class);
    private final ListeningExecutorService callbackExecutor;
    private final BucketRegistry nodeIdSource;
    private final ClusterMessenger remoteClient;
    private final BrabeVexMetrics localMetrics;
    private final ClusterNodeMetricsCollector collectTask;

    @Inject
    public BrabeVexMetricsManager(final @ControlCenterExecutor ListeningScheduledExecutorService executorService,
                                        final @ControlCenterExecutor ListeningExecutorService callbackExecutor,
                                        final @ClusterQualifier BucketRegistry nodeIdSource,
                                        final ClusterMessenger remoteClient,
                                        final ConfigReader configReader,
                                        final CountingEventBus eventBus,
                                        final BrabeVexMetrics localMetrics) {

        super(executorService, configReader, eventBus);
        this.callbackExecutor = callbackExecutor;
        this.nodeIdSource = nodeIdSource;
        this.remoteClient = remoteClient;
        this.localMetrics = localMetrics;
        // The task receives the inherited nodeMetrics map itself, so whatever it caches shows up
        // in getNodeMetrics.
        this.collectTask = new AnalyticsCollectTask(eventBus, callbackExecutor, nodeIdSource, remoteClient, nodeMetrics);
    }

    @Override
    public SlidingWindowStore getLocalMetrics(){
        return localMetrics.getSlidingWindowStore();
    }

    @Override
    public ImmutableMap<String, ClientMetrics> getLocalClientMetrics() {
        return localMetrics.getClientMetrics();

    }

    @Override
    public ImmutableMap<String, GroupMetrics> getLocalSharedGroupMetrics() {
        return localMetrics.getGroupMetrics();
    }

    @Override
    public void reset(){
        // Clears only the local client and group maps; the local sliding window store is left as
        // it is.
        localMetrics.clearClientMetrics();
        localMetrics.clearGroupMetrics();
    }

    public ClusterNodeMetricsCollector getCollectTask() {
        return collectTask;
    }

    @Override
    public ListenableFuture<MetricStores> fetchNodeMetrics(@NotNull String nodeId) {
        Preconditions.checkNotNull(nodeId, "Node must never be null");
        // Requests the node's MetricStores, which holds the client and group maps, unlike the
        // collect task's fetchNodeMetrics, which requests a SlidingWindowStore.
        return remoteClient.sendRequestAsyncWithExecutor(BrabeVexMetricMapsGetRequest.INSTANCE, nodeId, MetricStores.class, callbackExecutor).withCallback(new BrabeVexMetricMapsGetRequestCallback());
    }

    @Override
    public ListenableFuture<Void> refreshCluster() {
        // The outer future hides the per-node list and completes with null. Because allAsList
        // fails on the first failed node, one unreachable node fails the whole refresh, even while
        // other merges are still running.
        final SettableFuture<Void> future = SettableFuture.create();
        Futures.addCallback(refreshAllNodes(), new FutureCallback<List<Void>>() {
            @Override
            public void onSuccess(@Nullable List<Void> List) {
                // With no node ids, allAsList succeeds at once with an empty list, so the refresh
                // completes with both maps left empty.
                future.set(null);
            }

            @Override
            public void onFailure(@NotNull Throwable t) {
                BrabeVexMetricsManager.logger.debug("Refreshing dropped message metric maps failed: ", t);
                future.setException(t);
            }
        }, callbackExecutor);
        return future;
    }


    @Override
    public ListenableFuture<Void> resetCluster() {
        // Same pattern as refreshCluster: completes with null once every node has cleared its
        // metrics, or fails with the first node's error.
        final SettableFuture<Void> future = SettableFuture.create();
        Futures.addCallback(resetAllNodes(), new FutureCallback<List<Void>>() {
            @Override
            public void onSuccess(@Nullable List<Void> List) {
                future.set(null);
            }

            @Override
            public void onFailure(@NotNull Throwable t) {
                BrabeVexMetricsManager.logger.debug("Refreshing dropped message metric maps failed: ", t);
                future.setException(t);
            }
        }, callbackExecutor);
        return future;
    }

    private ListenableFuture<Void> sendResetRequest(@NotNull String nodeId){
        Preconditions.checkNotNull(nodeId, "Node must never be null");
        // Asks one node to clear its local metrics; Void.class is passed because the reply carries
        // no data.
        return remoteClient.sendRequestAsyncWithExecutor(BrabeVexMetricClearRequest.INSTANCE, nodeId, Void.class, callbackExecutor).withCallback(new BrabeVexMetricClearRequestCallback());
    }

    private ListenableFuture<List<Void>> resetAllNodes(){
        List<ListenableFuture<Void>> resetFutures = new ArrayList<>();
        for (String node: nodeIdSource.getNodeIds()
                ) {
            // One request per node, all sent before any is awaited, so the nodes are reset in
            // parallel.
            resetFutures.add(resetNode(node));
        }
        return Futures.allAsList(resetFutures);
    }

    private ListenableFuture<Void> resetNode(String nodeId) {
        // Relays the request's outcome unchanged into a fresh future, on callbackExecutor.
        final SettableFuture<Void> future = SettableFuture.create();
        Futures.addCallback(sendResetRequest(nodeId), new FutureCallback<Void>() {
            @Override
            public void onSuccess(@Nullable Void v){
                future.set(v);
            }

            @Override
            public void onFailure(@NotNull Throwable t) {
                future.setException(t);
            }
        }, callbackExecutor);
        return future;

    }

    private ListenableFuture<List<Void>> refreshAllNodes() {
        final List<ListenableFuture<Void>> refreshFutures = new ArrayList<>();
        // Cleared before any request goes out, because every reply is summed into these maps.
        // Without the clear, a second refresh would add each node's counts on top of the first
        // refresh's totals.
        clientMetrics.clear();
        sharedGroupMetrics.clear();
        for (String node: nodeIdSource.getNodeIds()
                ) {
            refreshFutures.add(refreshNode(node));
        }
        return Futures.allAsList(refreshFutures);
    }

    private ListenableFuture<Void> refreshNode(final String node){
        final SettableFuture<Void> future = SettableFuture.create();
        // Each node gets its own callback and result future; ConcurrentHashMap.merge keeps sums
        // correct when several nodes' replies are merged at once.
        Futures.addCallback(fetchNodeMetrics(node), new MetricsMergeCallback(future, clientMetrics, sharedGroupMetrics), callbackExecutor);
        return future;
    }

    @Override
    public Runnable getCollectRunnable() {
        return getCollectTask();
    }



    @VisibleForTesting
    static class AnalyticsCollectTask implements ClusterNodeMetricsCollector, MetricsRefreshTask{

        /**
         * Written on each refresh and read by removeStaleEntries, so it always holds the node ids
         * of the latest refresh.
         */
        @VisibleForTesting private Set<String> nodeIds;
        private final CountingEventBus analytics;
        private final ListeningExecutorService executor;
        private final BucketRegistry clusterNodes;
        private final ClusterMessenger remoteClient;
        private final Map<String, SlidingWindowStore> nodeMetricsCache;

        AnalyticsCollectTask(final CountingEventBus analytics,
                             final ListeningExecutorService executor,
                             final BucketRegistry clusterNodes,
                             final ClusterMessenger remoteClient,
                             final Map<String, SlidingWindowStore> nodeMetricsCache
        ){
            this.analytics = analytics;
            this.executor = executor;
            this.clusterNodes = clusterNodes;
            this.remoteClient = remoteClient;
            this.nodeMetricsCache = nodeMetricsCache;
        }

        @Override
        public void run() {
            try {
                // Only starts the refresh; run returns without waiting for the replies.
                Futures.addCallback(refreshMetrics(), new FutureCallback<List<Void>>() {
                    @Override
                    public void onSuccess(@Nullable List<Void> List) {
                        // Posted only when every node's fetch succeeded; a single failure skips
                        // the event and is only logged.
                        analytics.postEvent(GuestSubject.getInstance());
                    }

                    @Override
                    public void onFailure(@NotNull Throwable t) {
                        logger.debug("Reading BrabeVex Metrics failed: ", t);
                    }
                }, executor);
            } catch (Exception ex) {
                // Catches exceptions thrown before any future exists, such as from getNodeIds or
                // while sending, so that one failed run does not propagate out of run.
                logger.debug("Exception thrown at CollectAnalyticsTask: ", ex);
            }
        }

        @Override
        public ListenableFuture<List<Void>> refreshMetrics() {
            final List<ListenableFuture<Void>> refreshFutures = new ArrayList<>();
            // Must be assigned before removeStaleEntries, which compares the cache keys against
            // this field.
            nodeIds = clusterNodes.getNodeIds();
            removeStaleEntries();
            for (String node: nodeIds
            ) {
                refreshFutures.add(fetchNodeEntry(node));
            }
            return Futures.allAsList(refreshFutures);
        }

        // Drops cached metrics of nodes that are no longer part of the cluster.
        private void removeStaleEntries() {
            // Keys are gathered under the map lock and removed afterwards, because removing from
            // the map while its keySet is being iterated would throw
            // ConcurrentModificationException. Each later remove takes the lock by itself.
            ArrayList<String> staleEntries = new ArrayList<>();
            synchronized (nodeMetricsCache) {
                for(String nodeName : nodeMetricsCache.keySet()){
                    if(!nodeIds.contains(nodeName)) { staleEntries.add(nodeName); }
                }
            }
            for(String nodeName : staleEntries){
                nodeMetricsCache.remove(nodeName);
            }
        }

        private ListenableFuture<Void> fetchNodeEntry(final String nodeId) {
            final SettableFuture<Void> future = SettableFuture.create();
            Futures.addCallback(fetchNodeMetrics(nodeId), new FutureCallback<SlidingWindowStore>() {
                @Override
                public void onSuccess(@Nullable SlidingWindowStore slidingWindowStore) {
                     // A null reply completes successfully but leaves the node's previous cache
                     // entry in place: if node A had a store cached and now answers null, the old
                     // store is still returned by getNodeMetrics.
                     if(slidingWindowStore == null) {
                         future.set(null);
                         return;
                     }
                     nodeMetricsCache.put(nodeId, slidingWindowStore);
                      future.set(null);
                }

                @Override
                public void onFailure(@NotNull Throwable t) {
                    // A failed fetch also leaves the old cache entry in place and makes allAsList
                    // in refreshMetrics fail.
                    future.setException(t);
                }
            }, executor);
            return future;
        }

        @Override
        public ListenableFuture<SlidingWindowStore> fetchNodeMetrics(@NotNull String nodeId) {
            Preconditions.checkNotNull(nodeId, "Node must not be null");
            // The reply is read as a SlidingWindowStore, and its callbacks are given the task's
            // executor.
            return remoteClient.sendRequestAsyncWithExecutor(BrabeVexMetricGetRequest.INSTANCE, nodeId, SlidingWindowStore.class, executor).withCallback(new BrabeVexMetricGetRequestCallback());
        }

    }



}
