/*
 * Builds a fixed-size thread pool for backup writes, using a size and a keep-alive read from
 * configuration. It adds metrics instrumentation, wraps the pool in a Guava listening decorator,
 * and both getters return that one instance. The constructor reads the config, creates the pool
 * and registers a shutdown hook that requests shutdown of the decorated executor.
 */
package app.executors;

import com.codahale.metrics.MetricRegistry;
import com.google.common.util.concurrent.ListeningExecutorService;
import com.google.common.util.concurrent.MoreExecutors;
import com.hivemq.bootstrap.ioc.lazysingleton.LazySingleton;
import com.hivemq.extension.sdk.api.annotations.NotNull;

import app.cluster4.ClusterIdGenerator;
import app.runtime.ThreadFactories;

import shutdown.ShutdownHook;
import shutdown.ShutdownHookRegistry;

import config2.ConfigReader;

import instrumentation.InstrumentedExecutorService2;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import javax.inject.Inject;
import javax.inject.Provider;

@LazySingleton
public class WriteExecutorProvider implements Provider<ListeningExecutorService> {

    private final @NotNull ListeningExecutorService executor;

    @Inject
    public WriteExecutorProvider(final @NotNull MetricRegistry metricRegistry,
                                 final @NotNull ClusterIdGenerator clusterIdGenerator,
                                 final @NotNull ShutdownHookRegistry shutdownHookRegistry,
                                 final @NotNull ConfigReader configReader) {
        // The pool size is used as both core and maximum, so the pool never grows past it. A value
        // below 1 makes the ThreadPoolExecutor constructor throw IllegalArgumentException.
        int poolSize = configReader.getInt("data-backup.write-executor.pool-size");
        int keepAlive = configReader.getInt("data-backup.write-executor.keep-alive");
        // The LinkedBlockingQueue has no capacity limit, so tasks submitted while all poolSize
        // threads are busy wait in the queue rather than being rejected.
        final ThreadPoolExecutor threadPoolExecutor = new ThreadPoolExecutor(poolSize, poolSize, keepAlive,
                TimeUnit.SECONDS, new LinkedBlockingQueue<>(), ThreadFactories.newThreadFactory("backup-write-executor," + clusterIdGenerator.getClusterId()));
        // Idle core threads die after keepAlive seconds, so with size 4 and keep-alive 60 an idle
        // pool shrinks to zero threads after a minute. A keepAlive of 0 makes this call throw
        // IllegalArgumentException.
        threadPoolExecutor.allowCoreThreadTimeOut(true);
        executor = MoreExecutors.listeningDecorator(new InstrumentedExecutorService2(threadPoolExecutor, metricRegistry, "com.hivemq.backup.write-executor"));
        shutdownHookRegistry.register(new ShutdownHook() {
            @Override
            public @NotNull String name() {
                return "Backup Write Executor shutdown";
            }

            @Override
            public void run() {
                executor.shutdown();
            }
        });
    }

    /**
     * These getters carry ExecutorQualifier rather than BackupExecutorBinding. Both return the
     * same shared executor.
     */
    @Override
    @ExecutorQualifier
    @LazySingleton
    public @NotNull ListeningExecutorService get() {
        return getExecutor();
    }

    @ExecutorQualifier
    @LazySingleton
    public @NotNull ListeningExecutorService getExecutor() {
        return executor;
    }
}
