/*
 * Checked exception that carries a message and the underlying cause.
 */
package app.errors;

@SuppressWarnings("serial")
public class WrappedException extends Exception {

    public WrappedException(String message, Throwable cause) {
        super(message, cause);
    }

}
