package security;

/**
 * Checks security, bound to {@link SecurityCheckerImpl}. It has no members, as no caller uses any.
 */
public interface SecurityChecker {
}
