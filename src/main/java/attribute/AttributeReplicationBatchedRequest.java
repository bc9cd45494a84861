/*
 * Bundles an immutable list of attribute replication requests into one wrapped cluster request, so
 * several replicated changes travel as a single message typed AttributeReplicationBatchedRequest.
 */
package attribute;

import com.google.common.collect.ImmutableList;
import com.hivemq.extension.sdk.api.annotations.NotNull;

import cluster3.ClusterRequest;
import request.AbstractWrappedRequest;

public class AttributeReplicationBatchedRequest extends AbstractWrappedRequest<AttributeReplicationBatchedRequest> implements ClusterRequest {

    /**
     * Stored as given, with no check for null or emptiness, so an empty batch is accepted.
     */
    private final @NotNull ImmutableList<AttributeReplicationRequest> requests;

    public AttributeReplicationBatchedRequest(@NotNull ImmutableList<AttributeReplicationRequest> requests) {
        this.requests = requests;
    }

    public @NotNull ImmutableList<AttributeReplicationRequest> getRequests() {
        return requests;
    }

    @Override
    public String getRequestType() {
        return "AttributeReplicationBatchedRequest";
    }
}
