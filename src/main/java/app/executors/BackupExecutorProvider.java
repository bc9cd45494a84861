/*
 * Builds one single-threaded executor, adds metrics instrumentation, and wraps it in a Guava
 * listening decorator. Both getters hand out that same instance. The executor is created eagerly
 * in the constructor, which also registers a shutdown hook that requests shutdown of the decorated
 * executor.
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

import instrumentation.InstrumentedExecutorService2;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.inject.Inject;
import javax.inject.Provider;

@LazySingleton
public class BackupExecutorProvider implements Provider<ListeningExecutorService> {

    private final @NotNull ListeningExecutorService executor;

    @Inject
    public BackupExecutorProvider(
            final @NotNull MetricRegistry metricRegistry,
            final @NotNull ClusterIdGenerator clusterIdGenerator,
            final @NotNull ShutdownHookRegistry shutdownHookRegistry) {
        // With a single thread, submitted tasks run one at a time in the order they were
        // submitted. The thread name carries the cluster id.
        final ExecutorService executorService = Executors.newSingleThreadExecutor(ThreadFactories.newThreadFactory("backup-executor," + clusterIdGenerator.getClusterId()));
        // The metrics are registered under the fixed name given here. The listening decorator
        // returns futures that accept callbacks.
        executor = MoreExecutors.listeningDecorator(new InstrumentedExecutorService2(executorService, metricRegistry, "com.hivemq.backup.executor"));
        shutdownHookRegistry.register(new ShutdownHook() {
            @Override
            public @NotNull String name() {
                return "Backup Executor shutdown";
            }

            @Override
            public void run() {
                // This only requests shutdown, and nothing here waits for running or queued tasks
                // to finish.
                executor.shutdown();
            }
        });
    }

    @Override
    @BackupExecutorBinding
    @LazySingleton
    public @NotNull ListeningExecutorService get() {
        // Both getters return the same field, so every injection shares one executor.
        return getExecutor();
    }

    @BackupExecutorBinding
    @LazySingleton
    public @NotNull ListeningExecutorService getExecutor() {
        return executor;
    }
}
