/*
 * Creates one single-threaded executor when the provider is constructed, wraps it so its tasks are
 * recorded in the metric registry under a fixed name, and returns that same executor from every
 * get. The thread factory is named "replication-executor," followed by the cluster id, the
 * comma-separated form ClusterFutureUtils reads an id from. A shutdown hook registered at
 * construction calls shutdown, which stops new tasks from being accepted.
 */
package app.replication.providers;

import com.codahale.metrics.MetricRegistry;
import com.google.common.util.concurrent.ListeningExecutorService;
import com.google.common.util.concurrent.MoreExecutors;
import com.google.inject.Provider;
import com.hivemq.bootstrap.ioc.lazysingleton.LazySingleton;
import com.hivemq.extension.sdk.api.annotations.NotNull;

import app.annotations.ReplicationExecutor;
import shutdown.ShutdownHook;
import shutdown.ShutdownHookRegistry;
import com.codahale.metrics.InstrumentedExecutorService;
import app.runtime.ThreadFactories;

import app.cluster4.ClusterIdGenerator;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class ReplicationExecutorProvider implements Provider<ListeningExecutorService> {

    private final ListeningExecutorService executor;

    @Inject
    public ReplicationExecutorProvider(
            final MetricRegistry metricRegistry,
            final ClusterIdGenerator clusterIdGenerator,
            final ShutdownHookRegistry shutdownHookRegistry) {

        // Only one thread, so tasks submitted here run one at a time, in submission order.
        final ExecutorService originalExecutor = Executors.newSingleThreadExecutor(ThreadFactories.newThreadFactory("replication-executor," + clusterIdGenerator.getClusterId()));
        executor =
                MoreExecutors.listeningDecorator(new InstrumentedExecutorService(originalExecutor, metricRegistry, "com.hivemq.replication.executor"));

        shutdownHookRegistry.register(new ShutdownHook() {
            @Override
            public @NotNull
            String name() {
                return "Replication Executor shutdown";
            }

            @Override
            public void run() {
                executor.shutdown();
            }
        });
    }

    @Override
    @LazySingleton
    @ReplicationExecutor
    public ListeningExecutorService get() {
        return executor;
    }

}
