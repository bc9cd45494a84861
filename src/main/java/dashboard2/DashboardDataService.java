/*
 * Gathers dashboard data from every cluster node into the collections inherited from
 * AbstractDashboardData. The nested DashboardLoader does the work. collectAll asks each node for
 * its metrics history and alarm entries, and asks the license service for per-node details, all in
 * parallel. When every request succeeds, run merges the fresh alarms into the shown list,
 * re-evaluates connection-limit alarms and posts an update on the event bus. The outer class
 * answers reads from those shared collections and from this node's own collector and attention
 * log.
 */
package dashboard2;

import app.attention.AttentionLog;
import app.attention.AttentionLogProvider;
import app.license2.LicenseService;
import license3.LicenseDetails;
import app.license3.LicenseManager;
import bucket.BucketRegistry;
import app.runtime.DashboardEvents;
import qualifiers.ClusterQualifier;
import cluster5.ClusterMessenger;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Preconditions;
import com.google.common.util.concurrent.FutureCallback;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.ListeningExecutorService;
import com.google.common.util.concurrent.ListeningScheduledExecutorService;
import com.google.common.util.concurrent.SettableFuture;
import com.hivemq.bootstrap.ioc.lazysingleton.LazySingleton;
import com.hivemq.extension.sdk.api.annotations.NotNull;
import com.hivemq.extension.sdk.api.annotations.Nullable;
import config2.ConfigReader;
import controlcenter.ControlCenterExecutor;
import controlcenter.model.CountingEventBus;
import controlcenter.model.ReadOnlySubject;
import dashboard.collector.MetricsCollector;
import dashboard.collector.MetricsCollectorProvider;
import dashboard.DashboardAttentionLogGetRequest;
import dashboard.DashboardMetricGetRequest;
import dashboard.metrics.DashboardEvent;
import dashboard.metrics.MetricsHistory;
import fallback.NullCallback;
import fallback.NullListCallback;
import model.License;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import javax.inject.Inject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@LazySingleton
public class DashboardDataService extends AbstractDashboardData implements DashboardSnapshot {

    private static final Logger LOG = LoggerFactory.getLogger(DashboardDataService.class);

    private final @NotNull ListeningExecutorService executorService;

    private final @NotNull MetricsCollector nodeInfoService;

    private final @NotNull AttentionLog alarmService;

    private final @NotNull LicenseManager configProvider;

    private final @NotNull NodeDataLoader loader;

    /**
     * License details per node id, replaced as a whole after each successful fetch; the map's size
     * is the node count.
     */
    @VisibleForTesting
    final @NotNull Map<String, LicenseDetails> nodeStats;

    @Inject
    public DashboardDataService(final @ControlCenterExecutor @NotNull ListeningScheduledExecutorService executor,
                                final @ControlCenterExecutor @NotNull ListeningExecutorService executorService,
                                final @ClusterQualifier @NotNull BucketRegistry bucketRegistry,
                                final @NotNull ClusterMessenger clusterMessenger,
                                final @NotNull ConfigReader configReader,
                                final @NotNull MetricsCollectorProvider nodeInfoServiceProvider,
                                final @NotNull AttentionLogProvider alarmServiceProvider,
                                final @NotNull CountingEventBus eventBus,
                                final @NotNull LicenseManager configProvider,
                                final @NotNull LicenseService licenseService) {
        super(executor, configReader, eventBus);

        this.executorService = executorService;
        this.nodeInfoService = nodeInfoServiceProvider.getCollector();
        this.alarmService = alarmServiceProvider.resolve();

        this.configProvider = configProvider;
        this.nodeStats = new ConcurrentHashMap<>();
        // The loader receives the base collections themselves. alarmList becomes its merged list
        // and alarms its per-round cache, so the loader's writes show up in getAlarms and
        // getNodeInfos.
        this.loader = new DashboardLoader(nodeInfos, alarmList, alarms, nodeStats, bucketRegistry, clusterMessenger,
                licenseService, eventBus, configProvider, executorService);
    }

    @NotNull
    @Override
    public License getConfig() {
        return configProvider.getLicense();
    }

    @Override
    public int getNodeCount() {
        // Takes the same monitor that loadNodeStats holds while it clears and refills the map, so
        // the count never reflects the empty state between clear and putAll.
        synchronized (nodeStats) {
            return nodeStats.size();
        }
    }

    @Override
    public MetricsHistory getNodeInfo() {
        // Returns only this node's history from its local collector, not the cluster-wide map.
        return this.nodeInfoService.getHistory();
    }

    @Override
    public List<DashboardEvent> getAlarms2() {
        return this.alarmService.getEntries();
    }

    public NodeDataLoader getLoader() {
        return loader;
    }

    @Override
    public Runnable getCollectRunnable() {
        // The loader is the runnable to schedule; each run performs one collection round.
        return getLoader();
    }


    /**
     * Runs one collection round per call to run. Its collections are shared with the outer
     * service, and nodeIds is re-read from the bucket registry at the start of each round.
     */
    @VisibleForTesting
    static class DashboardLoader extends ConnectionLimitEvaluator implements NodeDataLoader, DashboardCollector {

        private final Map<String, MetricsHistory> nodeInfos;

        private final List<DashboardEvent> alarms;

        /**
         * Alarms gathered in the current round only; cleared at the start of collectAll and filled
         * by the alarm callbacks.
         */
        private final List<DashboardEvent> cachedAlarms;

        private final @NotNull Map<String, LicenseDetails> nodeStats;

        private final BucketRegistry bucketRegistry;

        private final ClusterMessenger clusterMessenger;

        private final @NotNull LicenseService licenseService;

        private final CountingEventBus eventBus;

        private final @NotNull LicenseManager licenseManager;

        private Set<String> nodeIds;

        private final ListeningExecutorService executor;

        DashboardLoader(final @NotNull Map<String, MetricsHistory> nodeInfos,
                        final @NotNull List<DashboardEvent> alarms,
                        final @NotNull List<DashboardEvent> cachedAlarms,
                        final @NotNull Map<String, LicenseDetails> nodeStats,
                        final @NotNull BucketRegistry bucketRegistry,
                        final @NotNull ClusterMessenger clusterMessenger,
                        final @NotNull LicenseService licenseService,
                        final @NotNull CountingEventBus eventBus,
                        final @NotNull LicenseManager licenseManager,
                        final @NotNull ListeningExecutorService executor) {

            this.nodeInfos = nodeInfos;
            this.alarms = alarms;
            this.cachedAlarms = cachedAlarms;
            this.nodeStats = nodeStats;
            this.bucketRegistry = bucketRegistry;
            this.clusterMessenger = clusterMessenger;
            this.licenseService = licenseService;
            this.eventBus = eventBus;
            this.licenseManager = licenseManager;
            this.nodeIds = bucketRegistry.getNodeIds();
            this.executor = executor;
        }

        @Override
        public void run() {

            // The merge, the event and the tracking happen only when every future of the round
            // succeeds, since Futures.allAsList fails as soon as one does. A failed round is
            // logged at debug level and leaves the shown alarms unchanged, while node infos and
            // license stats that already arrived stay stored.
            Futures.addCallback(collectAll(), new FutureCallback<List<Void>>() {

                @Override
                public void onSuccess(final @Nullable List<Void> result) {
                    mergeAlarms();
                    eventBus.postEvent(ReadOnlySubject.getInstance());
                    DashboardEvents.track(DashboardEvents.DASHBOARD_UPDATED);
                }

                @Override
                public void onFailure(final @NotNull Throwable t) {
                    LOG.debug("Collecting Dashboard information failed: ", t);
                }
            }, executor);
        }

        @NotNull
        @Override
        public ListenableFuture<List<Void>> collectAll() {

            // Clearing first means the cache holds only this round's alarms, so mergeAlarms can
            // drop alarms that no node reports any more.
            cachedAlarms.clear();

            final List<ListenableFuture<Void>> futures = new ArrayList<>();
            this.nodeIds = bucketRegistry.getNodeIds();
            // Node ids are re-read before pruning, so metrics of nodes that left are removed and
            // those nodes get no requests. Example: with three nodes the round waits on seven
            // futures, two per node plus the license fetch.
            pruneNodes();

            for (final String nodeId : nodeIds) {
                //Node info and alarms
                futures.add(fetchNodeInfo(nodeId));
                futures.add(fetchAlarmList(nodeId));
            }

            futures.add(loadNodeStats());
            return Futures.allAsList(futures);
        }

        @NotNull
        @Override
        public ListenableFuture<MetricsHistory> loadNodeInfo(final @NotNull String nodeId) {
            // Failures, including the null check, come back as a failed future instead of being
            // thrown, so collectAll always gets a future for each node.
            try {
                Preconditions.checkNotNull(nodeId, "Node must not be null");
                return queryNodeInfo(nodeId);

            } catch (final Throwable t) {
                return Futures.immediateFailedFuture(t);
            }
        }

        @NotNull
        @Override
        public ListenableFuture<List> loadAlarms(final @NotNull String nodeId) {
            try {
                Preconditions.checkNotNull(nodeId, "Node must not be null");
                return queryAlarms(nodeId);

            } catch (final Throwable t) {
                return Futures.immediateFailedFuture(t);
            }
        }

        private void pruneNodes() {
            final ArrayList<String> nodesToPrune = new ArrayList<>();
            for (final String node : nodeInfos.keySet()) {
                if (!this.nodeIds.contains(node)) {
                    nodesToPrune.add(node);
                }
            }
            // Removal happens in a second loop because removing from nodeInfos while iterating its
            // key set would throw ConcurrentModificationException.
            for (final String node : nodesToPrune) {
                nodeInfos.remove(node);
            }
        }

        @NotNull
        private ListenableFuture<Void> loadNodeStats() {
            final SettableFuture<Void> future = SettableFuture.create();
            final ListenableFuture<Map<String, LicenseDetails>> futureLicense = licenseService.fetchAll();

            Futures.addCallback(futureLicense, new FutureCallback<Map<String, LicenseDetails>>() {
                @Override
                public void onSuccess(final @Nullable Map<String, LicenseDetails> result) {
                    // A null result completes the future without touching nodeStats, so the
                    // previous details and node count remain.
                    if (result == null) {
                        future.set(null);
                        return;
                    }
                    // Replaces rather than merges, so nodes missing from the result drop out of
                    // the count.
                    synchronized (nodeStats) {
                        nodeStats.clear();
                        nodeStats.putAll(result);
                    }
                    future.set(null);
                }

                @Override
                public void onFailure(final @NotNull Throwable t) {
                    future.setException(t);
                }
            }, executor);

            return future;
        }


        @NotNull
        private ListenableFuture<Void> fetchNodeInfo(final @NotNull String nodeId) {
            final SettableFuture<Void> future = SettableFuture.create();
            final ListenableFuture<MetricsHistory> futureNodeInfo = loadNodeInfo(nodeId);
            Futures.addCallback(futureNodeInfo, new FutureCallback<MetricsHistory>() {
                @Override
                public void onSuccess(final @Nullable MetricsHistory result) {
                    // A null history keeps whatever this node had from an earlier round.
                    if (result == null) {
                        future.set(null);
                        return;
                    }
                    nodeInfos.put(nodeId, result);
                    future.set(null);
                }

                @Override
                public void onFailure(final @NotNull Throwable t) {
                    future.setException(t);
                }
            }, executor);
            return future;
        }

        @NotNull
        private ListenableFuture<Void> fetchAlarmList(final @NotNull String nodeId) {
            final SettableFuture<Void> future = SettableFuture.create();
            final ListenableFuture<List> futureAlarmList = loadAlarms(nodeId);
            Futures.addCallback(futureAlarmList, new FutureCallback<List>() {
                @Override
                public void onSuccess(final @Nullable List result) {
                    if (result == null) {
                        future.set(null);
                        return;
                    }

                    // Each event is stored as a new DashboardEvent built from its fields, so later
                    // timestamp changes in mergeAlarms touch the copies and not the response
                    // objects. The cache is a synchronized list, so callbacks for different nodes
                    // can add to it at the same time.
                    for (Object o : result) {
                        DashboardEvent d = (DashboardEvent) o;
                        cachedAlarms.add(new DashboardEvent(d.getTimestamp(), d.getMessage(), d.getLevel(), d.getType()));
                    }

                    future.set(null);
                }

                @Override
                public void onFailure(final @NotNull Throwable t) {
                    future.setException(t);
                }
            }, executor);
            return future;
        }

        @NotNull
        private ListenableFuture<MetricsHistory> queryNodeInfo(final @NotNull String nodeId) {
            final DashboardMetricGetRequest request = DashboardMetricGetRequest.INSTANCE;
            // Sends the shared request instance to one node and expects a MetricsHistory back;
            // queryAlarms does the same with the attention log request and a List.
            return clusterMessenger.sendRequestAsync(request, nodeId, MetricsHistory.class).submit(new NullCallback());
        }

        @NotNull
        private ListenableFuture<List> queryAlarms(final @NotNull String nodeId) {
            final DashboardAttentionLogGetRequest request = DashboardAttentionLogGetRequest.INSTANCE;
            return clusterMessenger.sendRequestAsync(request, nodeId, List.class).submit(new NullListCallback());
        }

        /**
         * Reconciles the shown list with this round's cache while holding both list locks. Shown
         * alarms that equal no cached alarm are removed, matching ones take the later of the two
         * timestamps, and cached alarms not yet shown are added. Example: a shown alarm at 100
         * matching a cached one at 150 stays, now with 150. Limit alarms are then re-evaluated and
         * the list is sorted by DashboardEvent's natural order.
         */
        private void mergeAlarms(){
            List<DashboardEvent> alarmsToAdd = new ArrayList<>();

            synchronized (alarms) {
                synchronized (cachedAlarms) {
                    for (DashboardEvent item: alarms){
                        if ( !(cachedAlarms.contains(item))){
                            alarmsToAdd.add(item);
                        } else {
                            for (DashboardEvent inCache: cachedAlarms ){
                                if(inCache.equals(item)){
                                    item.setTimestamp( Math.max(inCache.getTimestamp(), item.getTimestamp()));
                                }
                            }
                        }
                    }
                    
                    // Removal waits until the loop ends, since removing from alarms while
                    // iterating it would throw ConcurrentModificationException.
                    alarms.removeAll(alarmsToAdd);
                    
                    for (DashboardEvent d: cachedAlarms){
                        if (! alarms.contains(d))
                            alarms.add(d);
                    }

                }

                // Runs inside the alarms lock after the merge. Limit alarms equal to no cached
                // alarm were dropped above, and evaluate adds them back while a limit is still
                // exceeded.
                evaluate(nodeInfos, alarms, licenseManager.getLicense());

                Collections.sort(alarms);
            }
        }

        }
}
