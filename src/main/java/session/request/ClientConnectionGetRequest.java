/*
 * A keyed request naming one client by ID; the client ID is both its only field and its request
 * name.
 */
package session.request;

import com.google.common.base.Preconditions;
import com.hivemq.extension.sdk.api.annotations.NotNull;

import request.KeyedRequest;

public class ClientConnectionGetRequest implements KeyedRequest {

    private final String clientId;

    public ClientConnectionGetRequest(@NotNull final String clientId) {
        // A null client ID throws NullPointerException here, so no instance exists with a null ID
        // and getRequestName never returns null.
        Preconditions.checkNotNull(clientId, "Client-ID must not be null");
        this.clientId = clientId;
    }

    @Override
    public String getRequestType() {
        return "ClientDetailConnectionGetRequest";
    }

    @Override
    public @NotNull String getRequestName() {
        return clientId;
    }

    public String getClientId() {
        return clientId;
    }

}
