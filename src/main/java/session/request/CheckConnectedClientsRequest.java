/*
 * A keyed request carrying an immutable set of client IDs.
 */
package session.request;

import com.google.common.collect.ImmutableSet;
import com.hivemq.extension.sdk.api.annotations.NotNull;

import request.KeyedRequest;

public class CheckConnectedClientsRequest implements KeyedRequest {

    @NotNull
    private final ImmutableSet<String> clientIds;

    public CheckConnectedClientsRequest(@NotNull final ImmutableSet<String> clientIds) {
        this.clientIds = clientIds;
    }

    public @NotNull ImmutableSet<String> getClientIds() {
        return clientIds;
    }

    @Override
    public @NotNull String getRequestType() {
        return "CheckConnectedClientsRequest";
    }

    /**
     * The key is the constant type name, not a client ID, so every instance shares one request
     * name whatever its set holds.
     */
    @Override
    public @NotNull String getRequestName() {
        return getRequestType();
    }
}
