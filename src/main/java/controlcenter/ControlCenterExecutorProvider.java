/*
 * Builds the Control Center's internal executor. createThreadPoolExecutor makes a fixed-size pool
 * whose size and keep-alive come from configuration. createExecutor then lets its core threads
 * time out, wraps it for metrics, and decorates it with Guava so submissions return
 * ListenableFutures. get delegates to createExecutor, so every call builds a new pool; this class
 * caches none.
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
 * Creates executors for the HiveMQ Control Center
 */
@LazySingleton
public class ControlCenterExecutorProvider implements Provider<ListeningExecutorService> {

    private static final @NotNull Logger logger =
            LoggerFactory.getLogger(ControlCenterExecutorProvider.class);

    private final @NotNull MetricRegistry metricRegistry;
    private final @NotNull ConfigReader configuration;
    /**
     * Used only to put the cluster id into thread names.
     */
    private final @NotNull ClusterIdGenerator nodeId;

    @Inject
    public ControlCenterExecutorProvider(
            final @NotNull MetricRegistry metricRegistry,
            final @NotNull ConfigReader configuration,
            final @NotNull ClusterIdGenerator nodeId) {
        this.metricRegistry = metricRegistry;
        this.configuration = configuration;
        this.nodeId = nodeId;
    }

    @ControlCenterExecutor
    public @NotNull ListeningExecutorService createExecutor() {
        final ThreadPoolExecutor threadPoolExecutor = createThreadPoolExecutor();
        // Must come after construction: if the keep-alive is zero or less, this call throws
        // IllegalArgumentException. Once enabled, idle threads end after the keep-alive and are
        // started again on demand.
        threadPoolExecutor.allowCoreThreadTimeOut(true);
        // The metrics wrapper sits inside the listening decorator, so tasks submitted through the
        // returned service pass through it before reaching the pool.
        return MoreExecutors.listeningDecorator(
                new InstrumentedExecutorService2(threadPoolExecutor,
                metricRegistry,
                "com.hivemq.control-center.executor"));
    }

    private @NotNull ThreadPoolExecutor createThreadPoolExecutor() {
        // The cluster id goes ahead of the %d placeholder, so threads from different nodes get
        // different names.
        final ThreadFactory threadFactory = ThreadFactories.newThreadFactory(
                "hivemq-control-center-executor-" + nodeId.getClusterId() +"-%d");

        final int poolSize = getPoolSize();
        logger.trace("Set HiveMQ Control Center executor thread pool size to {} ", poolSize);
        // Core and maximum are both poolSize and the queue has no bound, so no thread beyond
        // poolSize is ever started and extra tasks wait in the queue. A size of zero or less makes
        // this constructor throw IllegalArgumentException.
        return new ThreadPoolExecutor(poolSize,
                poolSize,
                getKeepAliveSeconds(),
                TimeUnit.SECONDS,
                Queues.newLinkedBlockingQueue(),
                threadFactory);
    }

    private int getKeepAliveSeconds() {
        // The same key is read by the frontend provider.
        return configuration.getInt("control-center.thread-pool.keep.alive.seconds");
    }

    private int getPoolSize() {
        return configuration.getInt("control-center.thread-pool.size.maximum");
    }

    @Override
    @ControlCenterExecutor
    public @NotNull ListeningExecutorService get() {
        return createExecutor();
    }
}
