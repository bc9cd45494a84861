package cluster4;

import com.hivemq.extension.sdk.api.annotations.NotNull;

/**
 * Callback for cluster node state changes.
 */
public interface StateCallback {

    /**
     * @param nodeState      the current cluster state
     * @param clusterNodeId  id of the cluster node
     */
    void callback(@NotNull ClusterNodeState nodeState, @NotNull String clusterNodeId);
}
