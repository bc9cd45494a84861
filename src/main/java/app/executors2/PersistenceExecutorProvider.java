/*
 * Lazily builds one single-thread executor for persistence work and hands the same instance to
 * every caller. getPersistenceExecutor creates it on first use, and get delegates to it for
 * injection. The executor is wrapped for metrics, with a sampling rate read from configuration,
 * and then adapted to a ListeningExecutorService so submissions return futures. The worker
 * thread's name carries the cluster id taken at creation time.
 */
package app.executors2;

import app.guice.annotations.WorkerExecutor;
import app.metrics2.MeteredExecutorService;
import app.runtime.ThreadFactories;
import app.cluster4.ClusterIdGenerator;
import config2.ConfigReader;

import com.codahale.metrics.MetricRegistry;
import com.google.common.util.concurrent.ListeningExecutorService;
import com.google.common.util.concurrent.MoreExecutors;
import com.hivemq.bootstrap.ioc.lazysingleton.LazySingleton;
import com.hivemq.extension.sdk.api.annotations.NotNull;
import com.hivemq.extension.sdk.api.annotations.Nullable;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.inject.Inject;
import javax.inject.Provider;

@LazySingleton
public class PersistenceExecutorProvider implements Provider<ListeningExecutorService> {

    private final @NotNull MetricRegistry metricRegistry;
    /**
     * Null until the first getPersistenceExecutor call, then holds the cached instance that every
     * later call returns.
     */
    private @Nullable ListeningExecutorService persistenceExecutor;
    private final @NotNull ClusterIdGenerator clusterConfig;
    private final @NotNull ConfigReader configReader;

    @Inject
    public PersistenceExecutorProvider(
            final @NotNull MetricRegistry metricRegistry,
            final @NotNull ClusterIdGenerator clusterConfig,
            final @NotNull ConfigReader configReader) {
        this.metricRegistry = metricRegistry;
        this.clusterConfig = clusterConfig;
        this.configReader = configReader;
    }

    @Override
    @WorkerExecutor
    public @NotNull ListeningExecutorService get() {
        return getPersistenceExecutor();
    }

    @WorkerExecutor
    public @NotNull ListeningExecutorService getPersistenceExecutor() {
        if (persistenceExecutor == null) {
            // Read only when the executor is first created, so later configuration changes do not
            // affect an executor that already exists.
            final int samplingRate = configReader.getInt("executor.sampling-rate");
            // A single thread runs tasks one at a time in submission order. The name is
            // "persistence-executor," followed by the cluster id.
            final ExecutorService executorService = Executors.newSingleThreadExecutor(
                    ThreadFactories.create("persistence-executor," + clusterConfig.getClusterId()));
            // The metered service wraps the raw executor, and the listening decorator wraps the
            // metered one, so every submission passes through metering before it reaches the
            // thread.
            persistenceExecutor = MoreExecutors.listeningDecorator(new MeteredExecutorService(
                    executorService,
                    metricRegistry,
                    "com.hivemq.persistence-executor",
                    samplingRate));
        }
        return persistenceExecutor;
    }
}
