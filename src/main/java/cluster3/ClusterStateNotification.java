/*
 * Pairs a node id with that node's ClusterNodeState as a cluster request, whereas
 * ClusterStateRequest carries a state without naming any node.
 */
package cluster3;

import cluster4.ClusterNodeState;

import com.hivemq.extension.sdk.api.annotations.NotNull;

public class ClusterStateNotification implements ClusterRequest {

    private final @NotNull String nodeId;
    private final @NotNull ClusterNodeState clusterState;

    public ClusterStateNotification(final @NotNull String nodeId, final @NotNull ClusterNodeState clusterState) {
        this.nodeId = nodeId;
        this.clusterState = clusterState;
    }

    @Override
    public String getRequestType() {
        // This type string differs from ClusterStateRequest's, so the two state-carrying messages
        // have separate types.
        return "ClusterStateNotification";
    }

    public @NotNull String getNodeId() {
        return nodeId;
    }

    public @NotNull ClusterNodeState getClusterState() {
        return clusterState;
    }
}
