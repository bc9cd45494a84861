/*
 * A cluster message carrying an immutable set of client IDs under a fixed type name; it has no
 * request name.
 */
package session.request;

import com.google.common.collect.ImmutableSet;
import com.hivemq.extension.sdk.api.annotations.NotNull;

import request.ClusterMessage;

public class CheckConnectedClientsAtNodeRequest implements ClusterMessage {

    @NotNull
    private final ImmutableSet<String> clientIds;

    public CheckConnectedClientsAtNodeRequest(@NotNull final ImmutableSet<String> clientIds) {
        this.clientIds = clientIds;
    }

    public @NotNull
    ImmutableSet<String> getClientIds() {
        // Returns the same set instance passed to the constructor, which ImmutableSet keeps from
        // being changed.
        return clientIds;
    }

    @Override
    public String getRequestType() {
        return "CheckConnectedClientsAtNodeRequest";
    }
}
