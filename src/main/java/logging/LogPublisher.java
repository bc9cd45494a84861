/*
 * Contract for sending a log level and a log name elsewhere, returning a future that completes
 * when the publish finishes.
 */
package logging;

import com.google.common.util.concurrent.ListenableFuture;
import com.hivemq.extension.sdk.api.annotations.NotNull;

public interface LogPublisher {
    @NotNull ListenableFuture<Void> publish(final @NotNull LogLevel logLevel, final @NotNull String logName);
}
