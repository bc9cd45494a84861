/*
 * Supplies one lazily built, metrics-wrapped listening thread pool for retained information work,
 * bound through the RetainedInformationExecutor annotation, which TelmeLinPersistence uses for its
 * load callbacks. The constructor stores dependencies and registers a shutdown hook; get() builds
 * the pool on first use through createExecutor, which reads pool size and keep-alive from
 * configuration. The hook and get() share the executor field, so the hook acts only on a pool that
 * already exists. The configuration keys are the same ones the client and shared subscription
 * pools read.
 */
package executors;

import com.codahale.metrics.MetricRegistry;
import com.google.common.collect.Queues;
import com.google.common.util.concurrent.ListeningExecutorService;
import com.google.common.util.concurrent.MoreExecutors;
import com.google.inject.Inject;
import com.hivemq.bootstrap.ioc.lazysingleton.LazySingleton;
import com.hivemq.extension.sdk.api.annotations.NotNull;
import com.hivemq.extension.sdk.api.annotations.Nullable;

import app.cluster4.ClusterIdGenerator;

import app.runtime.ThreadFactories;

import shutdown.ShutdownHook;
import shutdown.ShutdownHookRegistry;

import config2.ConfigReader;

import instrumentation.InstrumentedExecutorService2;

import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import javax.inject.Provider;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@LazySingleton
public class RetainedInformationExecutorProvider implements Provider<ListeningExecutorService> {

    private static final Logger LOG = LoggerFactory.getLogger(RetainedInformationExecutorProvider.class);

    private final @NotNull MetricRegistry metricRegistry;
    private final @NotNull ConfigReader configuration;
    private final @NotNull ClusterIdGenerator informationSource;
    /**
     * Stays null until the first get(), then holds the single pool every later call returns.
     */
    private @Nullable ListeningExecutorService executor;

    @Inject
    public RetainedInformationExecutorProvider(
            final @NotNull MetricRegistry metricRegistry,
            final @NotNull ConfigReader configuration,
            final @NotNull ClusterIdGenerator informationSource,
            final @NotNull ShutdownHookRegistry shutdownHookRegistry) {
        this.metricRegistry = metricRegistry;
        this.configuration = configuration;
        this.informationSource = informationSource;

        shutdownHookRegistry.register(new ShutdownHook() {
            @Override
            public @NotNull String name() {
                return "Retained information executor shutdown";
            }

            @Override
            public void run() {
                // No pool is created just to be shut down; without a prior get() the hook does
                // nothing.
                if (executor == null) {
                    return;
                }
                // Stops new submissions while queued tasks still run; the hook returns without
                // waiting.
                executor.shutdown();
            }
        });
    }

    @Override
    @RetainedInformationExecutor
    public @NotNull ListeningExecutorService get() {

        if (executor == null) {
            final ThreadPoolExecutor threadPool = createExecutor();
            // Core threads may time out after the keep-alive, so the pool can shrink to zero
            // threads when idle; the JDK rejects this call with IllegalArgumentException if the
            // keep-alive is zero.
            threadPool.allowCoreThreadTimeOut(true);
            executor = MoreExecutors.listeningDecorator(new InstrumentedExecutorService2(
                    threadPool, metricRegistry, "com.hivemq.information.retained.executor"));
        }

        return executor;
    }

    private @NotNull ThreadPoolExecutor createExecutor() {
        final ThreadFactory factory = ThreadFactories.create(
                "hivemq-retained-information-executor-" + informationSource.getClusterId() + "-%d");

        final int poolSize = getPoolSize();
        LOG.trace("Set HiveMQ retained information executor thread pool size to {} ", poolSize);

        // Equal core and maximum sizes plus an unbounded queue fix the pool at poolSize threads:
        // with size 2, a third concurrent task is queued rather than given a thread.
        return new ThreadPoolExecutor(
                poolSize,
                poolSize,
                getKeepAliveSeconds(),
                TimeUnit.SECONDS,
                Queues.newLinkedBlockingQueue(),
                factory);
    }

    private int getKeepAliveSeconds() {
        return configuration.getInt("control-center.information.thread-pool.keep.alive.seconds");
    }

    private int getPoolSize() {
        return configuration.getInt("control-center.information.thread-pool.size.maximum");
    }
}
