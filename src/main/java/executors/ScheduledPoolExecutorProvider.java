/*
 * Builds the shared scheduled thread pool on the first call to get and returns that instance on
 * every later call. It has one core thread per available processor and is decorated so it returns
 * listenable scheduled futures. Creating it registers a low-priority shutdown hook that stops it
 * with the program.
 */
package executors;

import app.runtime.ThreadFactories;
import com.google.common.util.concurrent.ListeningScheduledExecutorService;
import com.google.common.util.concurrent.MoreExecutors;
import com.hivemq.bootstrap.ioc.lazysingleton.LazySingleton;
import com.hivemq.extension.sdk.api.annotations.NotNull;
import com.hivemq.extension.sdk.api.annotations.Nullable;
import shutdown.ShutdownHook;
import shutdown.ShutdownHookRegistry;

import javax.inject.Inject;
import javax.inject.Provider;
import java.util.concurrent.Executors;

/**
 * The general scheduled pool (one thread per available processor), created on first use and shut
 * down with the program.
 */
@LazySingleton
public class ScheduledPoolExecutorProvider implements Provider<ListeningScheduledExecutorService> {

    private final @NotNull ShutdownHookRegistry shutdownHookRegistry;
    private @Nullable ListeningScheduledExecutorService executor;

    @Inject
    public ScheduledPoolExecutorProvider(final @NotNull ShutdownHookRegistry shutdownHookRegistry) {
        this.shutdownHookRegistry = shutdownHookRegistry;
    }

    @Override
    public synchronized @NotNull ListeningScheduledExecutorService get() {
        // The check and the creation run under the method's lock, so only one pool and one hook
        // are made.
        if (executor == null) {
            final ListeningScheduledExecutorService created = MoreExecutors.listeningDecorator(
                    Executors.newScheduledThreadPool(Runtime.getRuntime().availableProcessors(),
                            ThreadFactories.create("scheduled-pool-executor-%d")));
            shutdownHookRegistry.register(new ShutdownHook() {
                @Override
                public @NotNull String name() {
                    return "Scheduled pool executor shutdown";
                }

                @Override
                public @NotNull ShutdownPriority priority() {
                    return ShutdownPriority.LOW;
                }

                @Override
                public void run() {
                    // shutdownNow, unlike the general pool's shutdown, interrupts running tasks
                    // and drops the delayed and periodic tasks that are still waiting.
                    created.shutdownNow();
                }
            });
            // Set only after the hook is registered; the hook refers to the local pool, not this
            // field.
            executor = created;
        }
        return executor;
    }
}
