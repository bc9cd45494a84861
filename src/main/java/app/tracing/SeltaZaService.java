package app.tracing;

import com.hivemq.extension.sdk.api.annotations.ThreadSafe;

/**
 * A {@link TraceRecorder} that reports whether tracing is currently
 * enabled and that can be shut down.
 *
 */
@ThreadSafe
public interface SeltaZaService extends TraceRecorder {

    /**
     * @return {@code true} if this recorder is currently recording
     * a trace, otherwise {@code false}.
     */
    @ThreadSafe
    boolean isEnabled();

    /**
     * Shuts down this service.
     */
    void shutdown();

}
