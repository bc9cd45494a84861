package audit;

import com.hivemq.extension.sdk.api.annotations.NotNull;
import com.hivemq.extension.sdk.api.annotations.Nullable;

/**
 * Audit Sink
 */
public interface AuditSink {

    /**
     * Start and initialize audit sink.
     */
    void start();

    /**
     * Stop audit sink.
     */
    void stop();

    /**
     * Log an audit event.
     *
     * @param username athenticated via control center
     * @param address  where the request originates (browser address)
     * @param message  event message
     * @param source   location where the event was fired
     * @param args     to put into the message
     */
    void log(@NotNull String username, @NotNull String address, @NotNull String message, @Nullable String source,
             final Object... args);

}
