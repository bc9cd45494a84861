/*
 * Stand-in for the extension SDK type NoCallbackRegisteredException (outside code that is not served), written from its
 * callers in this program: only the members they call or implement.
 */
package com.hivemq.extension.sdk.api.services.exception;

import com.hivemq.extension.sdk.api.annotations.NotNull;

/** No extension message callback is registered on the given cluster node. */
public class NoCallbackRegisteredException extends RuntimeException {

    public NoCallbackRegisteredException(final @NotNull String nodeId) {
        super("No callback registered on node " + nodeId);
    }
}
