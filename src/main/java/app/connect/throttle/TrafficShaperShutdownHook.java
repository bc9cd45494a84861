/*
 * Shutdown hook of HIGH priority that stops the executor it was given with shutdownNow, which
 * interrupts running tasks and drops queued ones instead of waiting for them.
 */
package app.connect.throttle;

import com.hivemq.extension.sdk.api.annotations.NotNull;

import shutdown.ShutdownHook;

import java.util.concurrent.ScheduledExecutorService;

public class TrafficShaperShutdownHook implements ShutdownHook {

    private final ScheduledExecutorService executor;

    public TrafficShaperShutdownHook(final ScheduledExecutorService executor) {
        this.executor = executor;
    }

    @NotNull
    @Override
    public String name() {
        return "Global Traffic Shaper Executor Shutdown Hook";
    }

    @NotNull
    @Override
    public ShutdownHook.ShutdownPriority priority() {
        return ShutdownHook.ShutdownPriority.HIGH;
    }

    @Override
    public void run() {
        executor.shutdownNow();
    }
}
