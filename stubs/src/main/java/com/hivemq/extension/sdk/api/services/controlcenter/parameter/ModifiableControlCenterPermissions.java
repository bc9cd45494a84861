/*
 * Stand-in for the extension SDK type ModifiableControlCenterPermissions (outside code that is not served), written from its
 * callers in this program: only the members they call or implement.
 */
package com.hivemq.extension.sdk.api.services.controlcenter.parameter;

/** The permissions that an authenticator grants to the user who logs in. */
public interface ModifiableControlCenterPermissions {
}
