/*
 * Stand-in for the extension SDK type ClusterDiscoveryCallback (outside code that is not served), written from its
 * callers in this program: only the members they call or implement.
 */
package com.hivemq.extension.sdk.api.services.cluster;

import com.hivemq.extension.sdk.api.annotations.NotNull;
import com.hivemq.extension.sdk.api.services.cluster.parameter.ClusterDiscoveryInput;
import com.hivemq.extension.sdk.api.services.cluster.parameter.ClusterDiscoveryOutput;

/** An extension's cluster discovery: called at start, on every reload interval and at the end. */
public interface ClusterDiscoveryCallback {

    void init(@NotNull ClusterDiscoveryInput input, @NotNull ClusterDiscoveryOutput output);

    void reload(@NotNull ClusterDiscoveryInput input, @NotNull ClusterDiscoveryOutput output);

    void destroy(@NotNull ClusterDiscoveryInput input);
}
