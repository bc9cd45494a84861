/*
 * Carries a single ClusterNodeState as a cluster request without naming its node, and exposes a
 * public VERSION constant of 1 beside its fixed type string.
 */
package cluster3;

import cluster4.ClusterNodeState;

@SuppressWarnings("unused")
public class ClusterStateRequest implements ClusterRequest {

    public static final int VERSION = 1;

    private final ClusterNodeState state;

    public ClusterStateRequest(final ClusterNodeState state) {
        this.state = state;
    }

    @Override
    public String getRequestType() {
        return "ClusterStateRequest";
    }

    public ClusterNodeState getClusterState() {
        return state;
    }
}
