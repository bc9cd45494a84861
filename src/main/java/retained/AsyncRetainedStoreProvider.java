/*
 * Builds the asynchronous retained store from the node's retained store, its blocking executor,
 * the cluster messenger, the cluster bucket registry and the cluster's configured replica count.
 * The constructor only keeps these dependencies. Each call to get() builds a new store from them
 * and registers a gauge that reports that store. The store returned by get() is the one the
 * retained-message request handlers use.
 */
package retained;

import app.cluster4.ClusterContext;
import app.guice.annotations.BlockingExecutor;
import app.metrics.gauges.ReadCounterGauge;
import app.metrics2.MetricNames;
import bucket.BucketRegistry;
import cluster5.ClusterMessenger;
import com.codahale.metrics.MetricRegistry;
import com.google.common.util.concurrent.ListeningExecutorService;
import com.hivemq.extension.sdk.api.annotations.NotNull;
import qualifiers.ClusterQualifier;
import retained3.AsyncRetainedStore;
import retained3.RetainedStore;
import retainedstorage.AsyncRetainedStoreImpl;

import javax.inject.Inject;
import javax.inject.Provider;

/**
 * The asynchronous retained store: the retained store bound for this node, its operations run on
 * the retained messages' bucket executor; writes reach the topic's owner and replicas.
 */
public class AsyncRetainedStoreProvider implements Provider<AsyncRetainedStore> {

    /**
     * These are held only so they can be passed into each store that get() creates; the provider
     * itself reads none of them except the cluster context and metric registry.
     */
    private final @NotNull RetainedStore retainedStore;
    private final @NotNull ListeningExecutorService executor;
    private final @NotNull ClusterMessenger clusterMessenger;
    private final @NotNull BucketRegistry buckets;
    private final @NotNull ClusterContext clusterContext;
    private final @NotNull MetricRegistry metricRegistry;

    @Inject
    public AsyncRetainedStoreProvider(final @NotNull RetainedStore retainedStore,
                                      final @NotNull @BlockingExecutor ListeningExecutorService executor,
                                      final @NotNull ClusterMessenger clusterMessenger,
                                      final @NotNull @ClusterQualifier BucketRegistry buckets,
                                      final @NotNull ClusterContext clusterContext,
                                      final @NotNull MetricRegistry metricRegistry) {
        this.retainedStore = retainedStore;
        this.executor = executor;
        this.clusterMessenger = clusterMessenger;
        this.buckets = buckets;
        this.clusterContext = clusterContext;
        this.metricRegistry = metricRegistry;
    }

    /** Also registers the store's size as the dashboard's retained message count. */
    @Override
    public @NotNull AsyncRetainedStore get() {
        // The replica count is read from the cluster configuration each time get() runs, not at
        // construction. A store built later therefore picks up the configuration current at that
        // moment.
        final AsyncRetainedStore store = new AsyncRetainedStoreImpl(retainedStore, executor, clusterMessenger, buckets,
                clusterContext.getClusterConfiguration().getReplicaCount());
        // The registry's gauge(name, supplier) only runs the supplier when no metric of that name
        // exists yet. If one does exist, the existing gauge is kept and this store is not bound to
        // it.
        metricRegistry.gauge(MetricNames.SECOND_LONG_GAUGE.getName(), () -> new ReadCounterGauge(store));
        return store;
    }
}
