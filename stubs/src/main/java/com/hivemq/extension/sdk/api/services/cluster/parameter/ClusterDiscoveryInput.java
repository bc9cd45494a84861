/*
 * Stand-in for the extension SDK type ClusterDiscoveryInput (outside code that is not served), written from its
 * callers in this program: only the members they call or implement.
 */
package com.hivemq.extension.sdk.api.services.cluster.parameter;

/** What a {@code ClusterDiscoveryCallback} is told about this node. */
public interface ClusterDiscoveryInput {
}
