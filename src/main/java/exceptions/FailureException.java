package exceptions;

/**
 * A request answered with FAILED; the error code says why, 0 for none.
 */
public class FailureException extends RuntimeException {

    private final int errorCode;

    public FailureException(final int errorCode) {
        super("Request failed with error code " + errorCode, null, false, false);
        this.errorCode = errorCode;
    }

    public int getErrorCode() {
        return errorCode;
    }
}
