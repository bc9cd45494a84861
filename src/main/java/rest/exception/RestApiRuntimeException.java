/*
 * An unchecked exception that carries a message and the underlying cause.
 */
package rest.exception;

public class RestApiRuntimeException extends RuntimeException {

    public RestApiRuntimeException(final String message, final Throwable cause) {
        super(message, cause);
    }
}
