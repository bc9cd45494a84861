package clusterconfig;

import app.cluster4.ClusterContext;

/**
 * Discovery through the extensions' discovery callbacks.
 */
public class ExtensionDiscoveryConfig extends ClusterContext.DiscoveryConfig {

    public ExtensionDiscoveryConfig() {
        super(ClusterContext.DiscoveryType.EXTENSION);
    }
}
