/*
 * Stand-in for the extension SDK type NodeNotReachableException (outside code that is not served), written from its
 * callers in this program: only the members they call or implement.
 */
package com.hivemq.extension.sdk.api.services.exception;

import com.hivemq.extension.sdk.api.annotations.NotNull;

/** The given cluster node could not be reached. */
public class NodeNotReachableException extends RuntimeException {

    public NodeNotReachableException(final @NotNull String nodeId) {
        super("Node " + nodeId + " is not reachable");
    }
}
