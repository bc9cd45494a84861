/*
 * Stand-in for the extension SDK type ClusterService (outside code that is not served), written from its
 * callers in this program: only the members they call or implement.
 */
package com.hivemq.extension.sdk.api.services.cluster;

import com.hivemq.extension.sdk.api.annotations.NotNull;

/** Lets extensions take part in the discovery of cluster nodes. */
public interface ClusterService {

    void addDiscoveryCallback(@NotNull ClusterDiscoveryCallback callback);

    void removeDiscoveryCallback(@NotNull ClusterDiscoveryCallback callback);
}
