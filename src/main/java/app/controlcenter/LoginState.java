package app.controlcenter;

/**
 * The state an extension authenticator left a login load or login callback in.
 */
public enum LoginState {
    UNDECIDED,
    SUCCESS,
    FAILED,
    REDIRECT,
    SHOW_COMPONENTS,
    CONTINUE,
    TIMEOUT
}
