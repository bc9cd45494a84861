package context;

import app.runtime.ThreadFactories;
import auth.AuthContext;
import com.hivemq.extension.sdk.api.annotations.NotNull;

import javax.inject.Singleton;
import java.time.Duration;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

/**
 * Schedules the timeouts of extension authentication: one daemon thread runs each timeout task
 * once its time has passed, unless its future was cancelled before.
 */
@Singleton
public class ExtensionContextImpl implements AuthContext {

    private final @NotNull ScheduledExecutorService scheduler = Executors.newSingleThreadScheduledExecutor(
            runnable -> {
                final Thread thread = ThreadFactories.create("extension-auth-timeout").newThread(runnable);
                thread.setDaemon(true);
                return thread;
            });

    @Override
    public @NotNull ScheduledFuture<?> scheduleTimeout(final @NotNull Runnable onTimeout, final @NotNull Duration timeout) {
        return scheduler.schedule(onTimeout, timeout.toMillis(), TimeUnit.MILLISECONDS);
    }
}
