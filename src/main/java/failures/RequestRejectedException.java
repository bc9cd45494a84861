package failures;

/**
 * The receiving node is not responsible for the request.
 */
public class RequestRejectedException extends RuntimeException {

    public RequestRejectedException() {
        super(null, null, false, false);
    }

    public RequestRejectedException(final String message) {
        super(message, null, false, false);
    }
}
