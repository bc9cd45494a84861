/*
 * Checked exception that carries a detail string and captures a stack trace only when asked to;
 * the one-argument constructor never captures one.
 */
package app.exceptions;

public class ConfigurableStackTraceException extends Exception {
    private final String detail;
    private final boolean writableStackTrace;

    public ConfigurableStackTraceException(final String detail, final boolean writableStackTrace) {
        this.detail = detail;
        this.writableStackTrace = writableStackTrace;
        // Throwable's own constructor already called fillInStackTrace before this field was set,
        // so the override skipped capture then; this call captures it.
        if (writableStackTrace) {
            fillInStackTrace();
        }
    }

    public ConfigurableStackTraceException(final String message) {
        this(message, false);
    }

    @Override
    public synchronized Throwable fillInStackTrace() {
        if (writableStackTrace) {
            return super.fillInStackTrace();
        } else {
            return this;
        }
    }

    public String getDetail() {
        return detail;
    }
}
