package logging;

import com.hivemq.extension.sdk.api.annotations.NotNull;

/**
 * Log levels for sending a request to do a logging action in an other node.
 *
 */
public enum LogLevel {

    /**
     * Severities rise from 0 for TRACE to 4 for ERROR, and fromSeverity matches on these numbers.
     */
    TRACE(0), DEBUG(1), INFO(2), WARN(3), ERROR(4);

    private final int severity;

    LogLevel(final int severity) {
        this.severity = severity;
    }

    public int getSeverity() {
        return severity;
    }

    public static @NotNull LogLevel fromSeverity(final int severity) {
        for (final LogLevel logLevel : LogLevel.values()) {
            if (logLevel.getSeverity() == severity) {
                return logLevel;
            }
        }
        // An unknown severity such as 7 or -1 falls back to DEBUG instead of failing.
        return DEBUG;
    }
}
