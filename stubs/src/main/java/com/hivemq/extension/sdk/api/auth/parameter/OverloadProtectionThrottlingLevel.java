/*
 * Stand-in for the extension SDK type OverloadProtectionThrottlingLevel (outside code that is not served), written from its
 * callers in this program: only the members they call or implement.
 */
package com.hivemq.extension.sdk.api.auth.parameter;

/** Throttling that overload protection applies to a client: none, or the default throttling. */
public enum OverloadProtectionThrottlingLevel {
    DEFAULT,
    NONE
}
