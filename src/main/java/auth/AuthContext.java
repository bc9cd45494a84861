package auth;

import com.hivemq.extension.sdk.api.annotations.NotNull;

import java.time.Duration;
import java.util.concurrent.ScheduledFuture;

/**
 * The context in which extension outputs run: an output that an extension makes asynchronous
 * times out through it.
 */
public interface AuthContext {

    /**
     * Runs onTimeout once the timeout has passed, unless the returned future is cancelled before.
     *
     * @param onTimeout what to do when the output was not resumed in time
     * @param timeout   how long to wait
     * @return the scheduled timeout
     */
    @NotNull
    ScheduledFuture<?> scheduleTimeout(@NotNull Runnable onTimeout, @NotNull Duration timeout);
}
