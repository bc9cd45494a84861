/*
 * Stand-in for the extension SDK type LoginHttpCallback (outside code that is not served), written from its
 * callers in this program: only the members they call or implement.
 */
package com.hivemq.extension.sdk.api.services.controlcenter.auth.enhanced;

import com.hivemq.extension.sdk.api.annotations.NotNull;

/** Handles the HTTP request that comes back to the callback path after a redirect. */
public interface LoginHttpCallback {

    void onRequest(@NotNull LoginHttpCallbackInput input, @NotNull LoginHttpCallbackOutput output);
}
