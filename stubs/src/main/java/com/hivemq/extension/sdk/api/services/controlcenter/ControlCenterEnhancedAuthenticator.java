/*
 * Stand-in for the extension SDK type ControlCenterEnhancedAuthenticator (outside code that is not served), written from its
 * callers in this program: only the members they call or implement.
 */
package com.hivemq.extension.sdk.api.services.controlcenter;

import com.hivemq.extension.sdk.api.annotations.NotNull;
import com.hivemq.extension.sdk.api.services.controlcenter.auth.enhanced.AfterAuthenticationInput;
import com.hivemq.extension.sdk.api.services.controlcenter.auth.enhanced.LoginLoadInput;
import com.hivemq.extension.sdk.api.services.controlcenter.auth.enhanced.LoginLoadOutput;

/** An extension's own login flow for the control center (components, redirects, callbacks). */
public interface ControlCenterEnhancedAuthenticator {

    void onLoginLoad(@NotNull LoginLoadInput input, @NotNull LoginLoadOutput output);

    void afterAuthentication(@NotNull AfterAuthenticationInput input);
}
