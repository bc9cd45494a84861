/*
 * Stand-in for the extension SDK type LoginHttpCallbackInput (outside code that is not served), written from its
 * callers in this program: only the members they call or implement.
 */
package com.hivemq.extension.sdk.api.services.controlcenter.auth.enhanced;

import com.hivemq.extension.sdk.api.annotations.NotNull;
import com.hivemq.extension.sdk.api.services.controlcenter.http.HttpRequest;

/** Input of {@code LoginHttpCallback.onRequest}: the HTTP request that reached the callback path. */
public interface LoginHttpCallbackInput {

    @NotNull HttpRequest getRequest();

    @NotNull String getSessionId();
}
