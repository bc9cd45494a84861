/*
 * Carries one node id as a cluster request with a fixed type string; the id is stored as given,
 * with no null check.
 */
package cluster3;

import com.hivemq.extension.sdk.api.annotations.NotNull;

public class AllowJoinRequest implements ClusterRequest {

    private final @NotNull String nodeId;

    public AllowJoinRequest(final @NotNull String nodeId) {
        this.nodeId = nodeId;
    }

    public @NotNull String getNodeId() {
        return nodeId;
    }

    @Override
    public @NotNull String getRequestType() {
        return "AllowJoinRequest";
    }
}
