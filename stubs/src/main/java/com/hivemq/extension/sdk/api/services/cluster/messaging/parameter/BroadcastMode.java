/*
 * Stand-in for the extension SDK type BroadcastMode (outside code that is not served), written from its
 * callers in this program: only the members they call or implement.
 */
package com.hivemq.extension.sdk.api.services.cluster.messaging.parameter;

import com.hivemq.extension.sdk.api.annotations.NotNull;

/** To which cluster nodes an extension message goes: all of them, or all but the sending node. */
public enum BroadcastMode {
    ALL,
    OTHERS;

    private static final @NotNull BroadcastMode @NotNull [] VALUES = values();

    /** The mode with the given code (its position in this enum). */
    public static @NotNull BroadcastMode forCode(final int code) {
        if (code < 0 || code >= VALUES.length) {
            throw new IllegalArgumentException("No broadcast mode for code " + code);
        }
        return VALUES[code];
    }
}
