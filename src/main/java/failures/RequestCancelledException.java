package failures;

/**
 * The request was cancelled before a response arrived.
 */
public class RequestCancelledException extends RuntimeException {

    public RequestCancelledException() {
        super(null, null, false, false);
    }

    public RequestCancelledException(final String message) {
        super(message, null, false, false);
    }
}
