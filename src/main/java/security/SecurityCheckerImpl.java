package security;

/**
 * The security checker. It has no members, as no caller uses any.
 */
public class SecurityCheckerImpl implements SecurityChecker {
}
