package parameters;

import com.hivemq.extension.sdk.api.annotations.NotNull;
import com.hivemq.extension.sdk.api.services.cluster.parameter.ClusterDiscoveryInput;
import com.hivemq.extension.sdk.api.services.cluster.parameter.ClusterNodeAddress;

/**
 * What a discovery callback is told about this node: its address, its cluster id and the
 * current reload interval in seconds.
 */
public class DiscoveryContext implements ClusterDiscoveryInput {

    private final @NotNull ClusterNodeAddress ownAddress;
    private final @NotNull String ownClusterId;
    private final int reloadInterval;

    public DiscoveryContext(final @NotNull ClusterNodeAddress ownAddress, final @NotNull String ownClusterId, final int reloadInterval) {
        this.ownAddress = ownAddress;
        this.ownClusterId = ownClusterId;
        this.reloadInterval = reloadInterval;
    }

    public @NotNull ClusterNodeAddress getOwnAddress() {
        return ownAddress;
    }

    public @NotNull String getOwnClusterId() {
        return ownClusterId;
    }

    public int getReloadInterval() {
        return reloadInterval;
    }
}
