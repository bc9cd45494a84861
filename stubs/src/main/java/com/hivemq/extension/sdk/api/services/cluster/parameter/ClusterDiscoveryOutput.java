/*
 * Stand-in for the extension SDK type ClusterDiscoveryOutput (outside code that is not served), written from its
 * callers in this program: only the members they call or implement.
 */
package com.hivemq.extension.sdk.api.services.cluster.parameter;

/** Where a {@code ClusterDiscoveryCallback} hands its result. */
public interface ClusterDiscoveryOutput {
}
