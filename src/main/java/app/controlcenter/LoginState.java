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
    TIMEOUT;

    /**
     * @return whether the login load ends with this state (SUCCESS, FAILED, REDIRECT, TIMEOUT).
     */
    public boolean isTerminal() {
        return this == SUCCESS || this == FAILED || this == REDIRECT || this == TIMEOUT;
    }

    /**
     * @return whether an extension has decided: any state but UNDECIDED and CONTINUE.
     */
    public boolean isClaimed() {
        return this != UNDECIDED && this != CONTINUE;
    }
}
