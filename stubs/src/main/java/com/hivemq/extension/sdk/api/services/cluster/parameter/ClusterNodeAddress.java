/*
 * Stand-in for the extension SDK type ClusterNodeAddress (outside code that is not served), written from its
 * callers in this program: only the members they call or implement.
 */
package com.hivemq.extension.sdk.api.services.cluster.parameter;

import com.hivemq.extension.sdk.api.annotations.NotNull;
import java.util.Objects;

/** Host and port under which a cluster node is reachable. A plain value. */
public class ClusterNodeAddress {

    private final @NotNull String host;
    private final int port;

    public ClusterNodeAddress(final @NotNull String host, final int port) {
        this.host = host;
        this.port = port;
    }

    public @NotNull String getHost() {
        return host;
    }

    public int getPort() {
        return port;
    }

    @Override
    public boolean equals(final Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof ClusterNodeAddress)) {
            return false;
        }
        final ClusterNodeAddress that = (ClusterNodeAddress) o;
        return port == that.port && host.equals(that.host);
    }

    @Override
    public int hashCode() {
        return Objects.hash(host, port);
    }

    @Override
    public @NotNull String toString() {
        return host + ":" + port;
    }
}
