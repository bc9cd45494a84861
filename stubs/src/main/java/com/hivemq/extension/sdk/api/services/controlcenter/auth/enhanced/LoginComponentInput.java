/*
 * Stand-in for the extension SDK type LoginComponentInput (outside code that is not served), written from its
 * callers in this program: only the members they call or implement.
 */
package com.hivemq.extension.sdk.api.services.controlcenter.auth.enhanced;

import com.hivemq.extension.sdk.api.annotations.NotNull;

/** Input of {@code LoginComponent.getComponent}. */
public interface LoginComponentInput {

    @NotNull String getSessionId();
}
