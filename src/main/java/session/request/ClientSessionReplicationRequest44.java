/*
 * Extends the replication request with an ExtendedSessionState, which getSession returns in place
 * of the base session. An instance is built either from its parts or by converting a base
 * replication request.
 */
package session.request;

import com.hivemq.extension.sdk.api.annotations.NotNull;

import client.ClientRef;
import session.ClientSession;
import session2.ExtendedSessionState;

public class ClientSessionReplicationRequest44 extends ClientSessionReplicationRequest {

    @NotNull
    final ExtendedSessionState replicationSession;

    public ClientSessionReplicationRequest44(final long sequenceNumber,
                                             @NotNull final ClientRef payload,
                                             @NotNull final String clientId,
                                             @NotNull final ExtendedSessionState replicationSession) {
        // The same object is stored in both the base and this field, so on this path the base
        // session and the wrapped one are identical.
        super(sequenceNumber, payload, clientId, replicationSession);
        this.replicationSession = replicationSession;
    }

    public ClientSessionReplicationRequest44(final ClientSessionReplicationRequest request) {
        // Copies the sequence number, payload, client ID and session from the given request into
        // the base.
        super(request.getSequenceNumber(), request.getPayload(), request.getClientId(), request.getSession());
        // The base keeps the original session, while this field holds its wrapped form;
        // getSession below returns the latter.
        this.replicationSession = ExtendedSessionState.wrap(request.getSession());
    }

    public @NotNull ExtendedSessionState getReplicationSession() {
        return replicationSession;
    }

    @Override
    public @NotNull String getRequestType() {
        // Only the type string and the session view differ from the base; the request name stays
        // the client ID.
        return "ClientSessionReplicationRequest_4_4";
    }

    @Override
    public @NotNull ClientSession getSession() {
        return getReplicationSession();
    }
}
