package startup;

/**
 * Ends the program's start: the node cannot run. With a stack trace only where it helps to find
 * the cause.
 */
public class FatalStartupException extends RuntimeException {

    public FatalStartupException() {
        this(true);
    }

    public FatalStartupException(final boolean writableStackTrace) {
        super("Startup failed", null, false, writableStackTrace);
    }

    public FatalStartupException(final String message) {
        super(message, null, false, true);
    }
}
