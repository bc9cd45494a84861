/*
 * Asks about one node, given by its id, as a plain ClusterMessage; unlike the join and state
 * requests, it does not implement ClusterRequest.
 */
package cluster3;

import com.hivemq.extension.sdk.api.annotations.NotNull;

import request.ClusterMessage;

public class IsNodeConnectedRequest implements ClusterMessage {

    private final @NotNull String nodeId;

    public IsNodeConnectedRequest(final @NotNull String nodeId) {
        this.nodeId = nodeId;
    }

    public @NotNull String getNodeId() {
        return nodeId;
    }

    @Override
    public @NotNull String getRequestType() {
        return "IsNodeConnectedRequest";
    }
}
