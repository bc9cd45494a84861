/*
 * Gives a login component the id of the session it runs in; the value is fixed at construction and
 * returned unchanged.
 */
package controlcenter.impl;

import com.hivemq.extension.sdk.api.annotations.NotNull;
import com.hivemq.extension.sdk.api.services.controlcenter.auth.enhanced.LoginComponentInput;

/**
 * Default implementation of {@link LoginComponentInput}.
 */

public class LoginComponentInputImpl implements LoginComponentInput {

    private final @NotNull String sessionId;

    public LoginComponentInputImpl(final @NotNull String sessionId) {
        this.sessionId = sessionId;
    }

    @Override
    public String getSessionId() {
        return sessionId;
    }
}
