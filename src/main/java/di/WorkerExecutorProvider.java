/*
 * Provides the REST API worker ListeningExecutorService as one pool built in the constructor. The
 * pool is fixed in size from configuration, its threads named with the cluster id, wrapped for
 * metrics and then decorated for ListenableFuture results; a shutdown hook registered at
 * construction shuts it down. Both accessors return the same instance.
 */
package di;

import com.codahale.metrics.MetricRegistry;
import com.google.common.util.concurrent.ListeningExecutorService;
import com.google.common.util.concurrent.MoreExecutors;
import com.hivemq.bootstrap.ioc.lazysingleton.LazySingleton;
import com.hivemq.extension.sdk.api.annotations.NotNull;

import app.runtime.ThreadFactories;

import app.cluster4.ClusterIdGenerator;

import shutdown.ShutdownHook;
import shutdown.ShutdownHookRegistry;

import config2.ConfigReader;

import instrumentation.InstrumentedExecutorService2;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.inject.Inject;
import javax.inject.Provider;

@LazySingleton
public class WorkerExecutorProvider implements Provider<ListeningExecutorService> {

    private final @NotNull ListeningExecutorService executor;

    @Inject
    public WorkerExecutorProvider(
            final @NotNull MetricRegistry metricRegistry,
            final @NotNull ClusterIdGenerator clusterIdGenerator,
            final @NotNull ShutdownHookRegistry shutdownHookRegistry,
            final @NotNull ConfigReader configService) {

        // Executors.newFixedThreadPool throws IllegalArgumentException if the configured size is
        // zero or negative, so a bad value fails construction.
        final ExecutorService executorService = Executors.newFixedThreadPool(
                configService.getInt("rest-api.executor.pool-size"),
                ThreadFactories.named("rest-api-worker-executor," + clusterIdGenerator.getClusterId()));

        // Metrics wrap the raw pool first and the listening decorator goes outside, so every
        // submitted task passes through the instrumentation.
        executor = MoreExecutors.listeningDecorator(
                new InstrumentedExecutorService2(executorService, metricRegistry, "com.hivemq.rest-api.worker.executor"));

        shutdownHookRegistry.register(new ShutdownHook() {
            @Override
            public @NotNull String name() {
                return "REST API worker executor shutdown";
            }

            @Override
            public void run() {
                // shutdown stops new tasks but lets queued ones run; it does not wait for them.
                executor.shutdown();
            }
        });
    }

    @WorkerExecutorBinding
    @LazySingleton
    public @NotNull ListeningExecutorService getExecutor() {
        return executor;
    }

    /**
     * Delegates to getExecutor, so Guice and direct callers share one pool.
     */
    @Override
    @WorkerExecutorBinding
    @LazySingleton
    public @NotNull ListeningExecutorService get() {
        return getExecutor();
    }
}
