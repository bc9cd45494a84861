/*
 * Stand-in for the extension SDK type ControlCenterLoginInput (outside code that is not served), written from its
 * callers in this program: only the members they call or implement.
 */
package com.hivemq.extension.sdk.api.services.controlcenter.parameter;

/** What a {@code ControlCenterAuthenticator} is given on a login (the user's credentials). */
public interface ControlCenterLoginInput {
}
