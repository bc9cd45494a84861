/*
 * Stand-in for the extension SDK type ControlCenterLoginOutput (outside code that is not served), written from its
 * callers in this program: only the members they call or implement.
 */
package com.hivemq.extension.sdk.api.services.controlcenter.parameter;

/** Where a {@code ControlCenterAuthenticator} decides a login. */
public interface ControlCenterLoginOutput {
}
