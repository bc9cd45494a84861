/*
 * Mutable answer filled in by a discovery callback: it starts with the addresses and interval
 * passed in, and the setters replace them after checking their input, keeping the old value when a
 * check fails.
 */
package parameters;

import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.hivemq.extension.sdk.api.annotations.NotNull;
import com.hivemq.extension.sdk.api.annotations.Nullable;
import com.hivemq.extension.sdk.api.services.cluster.parameter.ClusterDiscoveryOutput;
import com.hivemq.extension.sdk.api.services.cluster.parameter.ClusterNodeAddress;

import java.util.List;

/**
 * What a discovery callback answers: the addresses of the cluster's nodes and the interval in
 * seconds until the next reload. Starts from the previous answer.
 */
public class DiscoveryResult implements ClusterDiscoveryOutput {

    private @Nullable ImmutableList<@NotNull ClusterNodeAddress> nodeAddresses;
    private int reloadInterval;

    public DiscoveryResult(final @Nullable ImmutableList<@NotNull ClusterNodeAddress> nodeAddresses, final int reloadInterval) {
        this.nodeAddresses = nodeAddresses;
        this.reloadInterval = reloadInterval;
    }

    public void provideCurrentNodes(final @NotNull List<@NotNull ClusterNodeAddress> nodeAddresses) {
        // A null list fails here with NullPointerException before anything is replaced.
        Preconditions.checkNotNull(nodeAddresses, "Cluster node addresses must never be null");
        // The list is copied, so later changes to the caller's list don't reach the stored
        // addresses.
        this.nodeAddresses = ImmutableList.copyOf(nodeAddresses);
    }

    public void setReloadInterval(final int reloadInterval) {
        // Zero or negative intervals throw IllegalArgumentException and leave the previous
        // interval in place.
        Preconditions.checkArgument(reloadInterval > 0, "Reload interval must be greater than 0");
        this.reloadInterval = reloadInterval;
    }

    /**
     * Null only when the constructor was given null and provideCurrentNodes was never called.
     */
    public @Nullable ImmutableList<@NotNull ClusterNodeAddress> getNodeAddresses() {
        return nodeAddresses;
    }

    public int getReloadInterval() {
        return reloadInterval;
    }
}
