/*
 * Builds the Control Center's frontend executor the same way as the internal one: a fixed pool
 * from configuration, core threads allowed to time out, a metrics wrapper under its own name, and
 * then a Guava listening decorator. getPoolSize and getKeepAliveSeconds read the same
 * configuration keys as ControlCenterExecutorProvider, so both pools always get the same size and
 * keep-alive and cannot be tuned apart. get creates a fresh pool on every call.
 */
package controlcenter;

import com.codahale.metrics.MetricRegistry;
import com.google.common.collect.Queues;
import com.google.common.util.concurrent.ListeningExecutorService;
import com.google.common.util.concurrent.MoreExecutors;
import com.google.inject.Inject;
import com.hivemq.bootstrap.ioc.lazysingleton.LazySingleton;
import com.hivemq.extension.sdk.api.annotations.NotNull;

import app.runtime.ThreadFactories;

import app.cluster4.ClusterIdGenerator;

import config2.ConfigReader;

import instrumentation.InstrumentedExecutorService2;

import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import javax.inject.Provider;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Creates frontend executors for the HiveMQ Control Center
 */
@LazySingleton
public class ControlCenterFrontendExecutorProvider implements Provider<ListeningExecutorService> {

    private static final @NotNull Logger logger =
            LoggerFactory.getLogger(ControlCenterFrontendExecutorProvider.class);

    private final @NotNull MetricRegistry metricRegistry;
    private final @NotNull ConfigReader configuration;
    private final @NotNull ClusterIdGenerator nodeId;

    @Inject
    public ControlCenterFrontendExecutorProvider(
            final @NotNull MetricRegistry metricRegistry,
            final @NotNull ConfigReader configuration,
            final @NotNull ClusterIdGenerator nodeId) {
        this.metricRegistry = metricRegistry;
        this.configuration = configuration;
        this.nodeId = nodeId;
    }

    @ControlCenterFrontendExecutor
    public @NotNull ListeningExecutorService createExecutor() {
        final ThreadPoolExecutor threadPoolExecutor = createThreadPoolExecutor();
        // Needs a positive keep-alive: a value of zero or less makes this call throw
        // IllegalArgumentException.
        threadPoolExecutor.allowCoreThreadTimeOut(true);
        // Passes the registry together with a name that differs from the internal executor's name.
        return MoreExecutors.listeningDecorator(
                new InstrumentedExecutorService2(threadPoolExecutor,
                metricRegistry,
                "com.hivemq.control-center-frontend.executor"));
    }

    private @NotNull ThreadPoolExecutor createThreadPoolExecutor() {
        // Here the cluster id comes after the %d placeholder and a comma, rather than before it as
        // in the internal executor.
        final ThreadFactory threadFactory = ThreadFactories.newThreadFactory(
                "hivemq-control-center-frontend-executor-%d,"
                        + nodeId.getClusterId());

        final int poolSize = getPoolSize();
        logger.trace("Set HiveMQ Control Center frontend executor thread pool size to {} ", poolSize);
        // Core equals maximum and the queue is unbounded, so at most poolSize threads run. For
        // example, a configured size of 4 gives four threads, and a fifth concurrent task waits in
        // the queue. A size of zero or less makes the constructor throw.
        return new ThreadPoolExecutor(poolSize,
                poolSize,
                getKeepAliveSeconds(),
                TimeUnit.SECONDS,
                Queues.newLinkedBlockingQueue(),
                threadFactory);
    }

    private int getKeepAliveSeconds() {
        return configuration.getInt("control-center.thread-pool.keep.alive.seconds");
    }

    private int getPoolSize() {
        return configuration.getInt("control-center.thread-pool.size.maximum");
    }

    @Override
    @ControlCenterFrontendExecutor
    public @NotNull ListeningExecutorService get() {
        return createExecutor();
    }
}
