/*
 * Bundles an immutable set of ClientPacketIds into one request of type IxveNiaReplicateAllRequest.
 * It extends AbstractWrappedRequest, parameterised by itself, and also implements ClusterRequest,
 * so it can be used as either.
 */
package ixvenia;

import app.flow.ClientPacketIds;

import cluster3.ClusterRequest;

import request.AbstractWrappedRequest;

import com.google.common.collect.ImmutableSet;
import com.hivemq.extension.sdk.api.annotations.NotNull;

public class IxveNiaReplicateAllRequest
        extends AbstractWrappedRequest<IxveNiaReplicateAllRequest>
        implements ClusterRequest {

    /**
     * Because it is an ImmutableSet, it holds no duplicates and cannot be changed after
     * construction.
     */
    private final @NotNull ImmutableSet<ClientPacketIds> messages;

    public IxveNiaReplicateAllRequest(final @NotNull ImmutableSet<ClientPacketIds> messages) {
        this.messages = messages;
    }

    public @NotNull ImmutableSet<ClientPacketIds> getMessages() {
        return messages;
    }

    @Override
    public @NotNull String getRequestType() {
        return "IxveNiaReplicateAllRequest";
    }
}
