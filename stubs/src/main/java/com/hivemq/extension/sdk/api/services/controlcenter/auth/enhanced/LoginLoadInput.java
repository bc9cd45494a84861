/*
 * Stand-in for the extension SDK type LoginLoadInput (outside code that is not served), written from its
 * callers in this program: only the members they call or implement.
 */
package com.hivemq.extension.sdk.api.services.controlcenter.auth.enhanced;

import com.hivemq.extension.sdk.api.annotations.NotNull;
import com.hivemq.extension.sdk.api.services.controlcenter.http.HttpRequest;

/** Input of {@code ControlCenterEnhancedAuthenticator.onLoginLoad}: the HTTP request of the login page. */
public interface LoginLoadInput {

    @NotNull HttpRequest getRequest();

    @NotNull String getSessionId();
}
