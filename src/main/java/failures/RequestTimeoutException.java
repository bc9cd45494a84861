package failures;

/**
 * No response arrived within the request's timeout.
 */
public class RequestTimeoutException extends RuntimeException {

    public RequestTimeoutException() {
        super(null, null, false, false);
    }

    public RequestTimeoutException(final String message) {
        super(message, null, false, false);
    }
}
