/*
 * A sequenced payload request that also carries a client ID and that client's session, keyed by
 * the client ID.
 */
package session.request;

import com.hivemq.extension.sdk.api.annotations.NotNull;

import client.ClientRef;
import request.AbstractSequencedPayloadRequest;
import session.ClientSession;

public class ClientSessionReplicationRequest extends AbstractSequencedPayloadRequest {

    @NotNull
    private final String clientId;

    @NotNull
    private final ClientSession session;

    public ClientSessionReplicationRequest(final long sequenceNumber,
                                           @NotNull final ClientRef payload,
                                           @NotNull final String clientId,
                                           @NotNull final ClientSession session) {
        // The sequence number and ClientRef payload are handed to the base class. getTimestamp and
        // getExpiryInterval only read them back, so this class keeps no copy of either.
        super(sequenceNumber, payload);
        this.clientId = clientId;
        this.session = session;
    }

    @Override
    public @NotNull String getRequestType() {
        return "ClientSessionReplicationRequest";
    }

    public @NotNull String getClientId() {
        return clientId;
    }

    public @NotNull ClientSession getSession() {
        return session;
    }

    @Override
    public @NotNull String getRequestName() {
        return clientId;
    }

    /** The time of the replicated change: the sequence number it was sent with. */
    public long getTimestamp() {
        return getSequenceNumber();
    }

    /** The session's vector clock: the payload it was sent with. */
    public ClientRef getExpiryInterval() {
        // Returns the same ClientRef object given to the constructor as payload, not a numeric
        // interval.
        return getPayload();
    }
}
