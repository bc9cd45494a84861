/*
 * Stops the license scheduler executor and removes the security provider registered under the name
 * BC when the registry runs its shutdown hooks. The hook registers itself from its constructor, so
 * creating the singleton through injection is enough to put it in place.
 */
package app.license3;

import com.hivemq.extension.sdk.api.annotations.NotNull;

import app.qualifier.SchedulerBinding;

import shutdown.ShutdownHook;
import shutdown.ShutdownHookRegistry;

import java.security.Security;
import java.util.concurrent.ScheduledExecutorService;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class ExecutorShutdownHook implements ShutdownHook {
    private final @NotNull ScheduledExecutorService executor;

    @Inject
    public ExecutorShutdownHook(final @NotNull ShutdownHookRegistry hookRegistry,
                                final @SchedulerBinding @NotNull ScheduledExecutorService executor) {
        this.executor = executor;
        hookRegistry.register(this);
    }

    @NotNull
    @Override
    public String name() {
        return "License Executor shutdown";
    }

    @Override
    public void run() {
        // shutdown() rejects new tasks but does not interrupt tasks that are already running.
        executor.shutdown();
        Security.removeProvider("BC");
    }
}
