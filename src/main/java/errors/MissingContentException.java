package errors;

/**
 * A requested chunk came back without content.
 */
public class MissingContentException extends Exception {

    public static final MissingContentException INSTANCE = new MissingContentException();

    private MissingContentException() {
        super("The requested content is missing", null, false, false);
    }
}
