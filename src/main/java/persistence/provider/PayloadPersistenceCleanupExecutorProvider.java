/*
 * Builds a scheduled thread pool for payload persistence cleanup on first request and hands out
 * that same instance afterwards. The pool size comes from the config key
 * payload_persistence.cleanup_threads, and thread names end with the cluster id. The pool is
 * wrapped first in a Dropwizard metrics InstrumentedScheduledExecutorService registered under a
 * fixed name, then in Guava's listening decorator, so submitted tasks return ListenableFutures.
 */
package persistence.provider;

import com.codahale.metrics.InstrumentedScheduledExecutorService;
import com.codahale.metrics.MetricRegistry;
import com.google.common.util.concurrent.ListeningScheduledExecutorService;
import com.google.common.util.concurrent.MoreExecutors;
import com.hivemq.bootstrap.ioc.lazysingleton.LazySingleton;
import com.hivemq.extension.sdk.api.annotations.NotNull;
import com.hivemq.extension.sdk.api.annotations.Nullable;

import app.cluster4.ClusterIdGenerator;
import app.guice.annotations.ScheduledPoolExecutor;
import app.runtime.ThreadFactories;
import config2.ConfigReader;

import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

import javax.inject.Inject;
import javax.inject.Provider;

@LazySingleton
public class PayloadPersistenceCleanupExecutorProvider implements Provider<ListeningScheduledExecutorService> {

    private final @NotNull MetricRegistry metricRegistry;
    private @Nullable ListeningScheduledExecutorService cleanupExecutor;
    private final @NotNull ConfigReader configuration;
    private final @NotNull ClusterIdGenerator nodeIdentity;

    @Inject
    public PayloadPersistenceCleanupExecutorProvider(final @NotNull MetricRegistry metricRegistry,
                                                     final @NotNull ConfigReader configuration,
                                                     final @NotNull ClusterIdGenerator nodeIdentity) {
        this.metricRegistry = metricRegistry;
        this.configuration = configuration;
        this.nodeIdentity = nodeIdentity;
    }

    @LazySingleton
    @ScheduledPoolExecutor
    public @NotNull ListeningScheduledExecutorService getCleanupExecutor() {
        // Config and cluster id are read only on this first call, so a later config change does
        // not resize a pool already built.
        if (cleanupExecutor == null) {
            // The cluster id goes after a comma, so a cluster id of node1 gives the pattern
            // payload-persistence-cleanup-%d,node1.
            final ThreadFactory threadFactory = ThreadFactories.create("payload-persistence-cleanup-%d," + nodeIdentity.getClusterId());
            // Executors.newScheduledThreadPool throws IllegalArgumentException for a negative
            // count; zero is accepted as the core size.
            final int threads =  configuration.getInt("payload_persistence.cleanup_threads");
            cleanupExecutor =
                    MoreExecutors.listeningDecorator(
                            new InstrumentedScheduledExecutorService(
                                    Executors.newScheduledThreadPool(threads, threadFactory),
                                    metricRegistry, "com.hivemq.payload-persistence.cleanup-executor"));
        }
        return cleanupExecutor;
    }

    @Override
    @LazySingleton
    @ScheduledPoolExecutor
    public @NotNull ListeningScheduledExecutorService get() {
        // Goes through the same lazily set field, so injection and direct calls share one pool.
        return getCleanupExecutor();
    }
}
