/*
 * A cluster message carrying an ordered, immutable list of client IDs under a fixed type name.
 * Because it is a list, it keeps order and duplicates, unlike the set-based requests here.
 */
package session.request;

import com.google.common.collect.ImmutableList;
import com.hivemq.extension.sdk.api.annotations.NotNull;

import request.ClusterMessage;

public class ClientSessionBatchedRequest implements ClusterMessage {

    @NotNull
    private final ImmutableList<String> clientIds;

    public ClientSessionBatchedRequest(@NotNull final ImmutableList<String> clientIds) {
        this.clientIds = clientIds;
    }

    @Override
    public @NotNull String getRequestType() {
        return "ClientSessionBatchedRequest";
    }

    public @NotNull ImmutableList<String> getClientIds() {
        return clientIds;
    }
}
