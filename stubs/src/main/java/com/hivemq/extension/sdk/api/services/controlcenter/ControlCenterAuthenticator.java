/*
 * Stand-in for the extension SDK type ControlCenterAuthenticator (outside code that is not served), written from its
 * callers in this program: only the members they call or implement.
 */
package com.hivemq.extension.sdk.api.services.controlcenter;

import com.hivemq.extension.sdk.api.annotations.NotNull;
import com.hivemq.extension.sdk.api.services.controlcenter.parameter.ControlCenterLoginInput;
import com.hivemq.extension.sdk.api.services.controlcenter.parameter.ControlCenterLoginOutput;

/** An extension's check of a user name and password on the control center login. */
public interface ControlCenterAuthenticator {

    void onLogin(@NotNull ControlCenterLoginInput input, @NotNull ControlCenterLoginOutput output);
}
