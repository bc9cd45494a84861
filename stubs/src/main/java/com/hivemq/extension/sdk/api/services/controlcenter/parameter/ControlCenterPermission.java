/*
 * Stand-in for the extension SDK type ControlCenterPermission (outside code that is not served), written from its
 * callers in this program: only the members they call or implement.
 */
package com.hivemq.extension.sdk.api.services.controlcenter.parameter;

import com.hivemq.extension.sdk.api.annotations.NotNull;

/** A permission that control center users can be given. */
public interface ControlCenterPermission {

    @NotNull String getId();
}
