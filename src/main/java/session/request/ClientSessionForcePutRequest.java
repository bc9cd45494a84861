/*
 * An immutable keyed request carrying a client ID, that client's session and a timestamp, keyed by
 * the client ID.
 */
package session.request;

import com.google.common.base.Preconditions;
import com.hivemq.extension.sdk.api.annotations.NotNull;

import request.KeyedRequest;
import session.ClientSession;

public class ClientSessionForcePutRequest implements KeyedRequest {

    @NotNull
    private final String clientId;

    @NotNull
    private final ClientSession session;

    private final long timestamp;

    public ClientSessionForcePutRequest(@NotNull final String clientId, @NotNull final ClientSession session, final long timestamp) {
        this.session = session;
        // Only the client ID is checked. A null ID throws NullPointerException here, after the
        // session is assigned but before the constructor returns, so no instance with a null ID
        // escapes.
        Preconditions.checkNotNull(clientId, "Client Id must not be null");
        this.clientId = clientId;
        this.timestamp = timestamp;
    }

    public @NotNull String getClientId() {
        return clientId;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public @NotNull ClientSession getSession() {
        return session;
    }

    @Override
    public @NotNull String getRequestName() {
        return clientId;
    }

    @Override
    public @NotNull String getRequestType() {
        return "ClientSessionForcePutRequest";
    }
}
