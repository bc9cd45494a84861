package uiscope;

/**
 * Exception for when {@link ScopedProvider} cannot determine the instance key or when the instance key
 * and the one of the current UI do not match.
 */
public class ScopeException extends RuntimeException {
    /**
     * Unchecked, so it can leave Provider.get without a declaration. Being protected, it is
     * created only from this package or from subclasses.
     */
    protected ScopeException(final String message) {
        super(message);
    }
}
