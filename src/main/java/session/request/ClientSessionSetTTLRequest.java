/*
 * A keyed request carrying a client ID and a TTL value, keyed by the client ID.
 */
package session.request;

import com.google.common.base.Preconditions;
import com.hivemq.extension.sdk.api.annotations.NotNull;

import request.KeyedRequest;

public class ClientSessionSetTTLRequest implements KeyedRequest {

    private final String clientId;

    private final long ttl;

    public ClientSessionSetTTLRequest(@NotNull final String clientId, final long ttl) {
        // A null client ID throws NullPointerException before any field is set. The TTL is stored
        // as given with no range check, so zero or negative values pass through.
        Preconditions.checkNotNull(clientId, "Client Id must not be null");
        this.clientId = clientId;
        this.ttl = ttl;
    }

    public @NotNull String getClientId() {
        return clientId;
    }

    public long getTtl() {
        return ttl;
    }

    @Override
    public @NotNull String getRequestName() {
        return clientId;
    }

    @Override
    public String getRequestType() {
        return "ClientSessionSetTTLRequest";
    }
}
