/*
 * Builds the shared general-purpose thread pool on the first call to get and returns that same
 * instance on every later call. The pool has one thread per available processor. It is wrapped so
 * the metric registry records its use under the name pool-executor, and decorated so it returns
 * ListenableFutures. Creating it also registers a low-priority shutdown hook, so the pool stops
 * when the program's shutdown hooks run.
 */
package executors;

import app.runtime.ThreadFactories;
import com.codahale.metrics.MetricRegistry;
import com.google.common.util.concurrent.ListeningExecutorService;
import com.google.common.util.concurrent.MoreExecutors;
import com.hivemq.bootstrap.ioc.lazysingleton.LazySingleton;
import com.hivemq.extension.sdk.api.annotations.NotNull;
import com.hivemq.extension.sdk.api.annotations.Nullable;
import instrumentation.InstrumentedExecutorService2;
import shutdown.ShutdownHook;
import shutdown.ShutdownHookRegistry;

import javax.inject.Inject;
import javax.inject.Provider;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The general worker pool (one thread per available processor), created on first use and shut
 * down with the program.
 */
@LazySingleton
public class PoolExecutorProvider implements Provider<ListeningExecutorService> {

    private final @NotNull MetricRegistry metricRegistry;
    private final @NotNull ShutdownHookRegistry shutdownHookRegistry;
    /**
     * Null until the first get; it is only written and read inside the synchronized get.
     */
    private @Nullable ListeningExecutorService executor;

    @Inject
    public PoolExecutorProvider(final @NotNull MetricRegistry metricRegistry,
                                final @NotNull ShutdownHookRegistry shutdownHookRegistry) {
        this.metricRegistry = metricRegistry;
        this.shutdownHookRegistry = shutdownHookRegistry;
    }

    @Override
    public synchronized @NotNull ListeningExecutorService get() {
        // Because get is synchronized, the null check and the creation form one step, so
        // concurrent first callers share one pool and one shutdown hook.
        if (executor == null) {
            // With 8 available processors the pool holds 8 threads; tasks beyond that wait in its
            // queue.
            final ExecutorService pool = Executors.newFixedThreadPool(Runtime.getRuntime().availableProcessors(),
                    ThreadFactories.create("pool-executor-%d"));
            final ListeningExecutorService created =
                    MoreExecutors.listeningDecorator(new InstrumentedExecutorService2(pool, metricRegistry, "pool-executor"));
            shutdownHookRegistry.register(new ShutdownHook() {
                @Override
                public @NotNull String name() {
                    return "Pool executor shutdown";
                }

                @Override
                public @NotNull ShutdownPriority priority() {
                    return ShutdownPriority.LOW;
                }

                @Override
                public void run() {
                    // shutdown lets queued and running tasks finish but refuses new ones. The hook
                    // holds the local pool rather than the field.
                    created.shutdown();
                }
            });
            executor = created;
        }
        return executor;
    }
}
