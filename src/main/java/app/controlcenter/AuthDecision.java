package app.controlcenter;

/**
 * The outcome of a user and password check by the extension authenticators.
 * CONTINUE leaves the decision to the configured control center users.
 */
public enum AuthDecision {
    UNDECIDED,
    SUCCESS,
    CONTINUE,
    FAILED
}
