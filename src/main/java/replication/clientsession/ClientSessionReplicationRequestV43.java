/*
 * Replicates one client's session state together with a sequence number and a ClientRef, both held
 * by the AbstractSequencedPayloadRequest superclass. fromData converts a
 * ClientSessionReplicationRequest into this form. It maps the source's payload to the ClientRef
 * and converts its session through SessionInfo.fromSessionState. getTimestamp and
 * getExpiryInterval only re-read the superclass's sequence number and payload.
 */
package replication.clientsession;

import session.request.ClientSessionReplicationRequest;

import client.ClientRef;
import request.AbstractSequencedPayloadRequest;
import session2.SessionInfo;

import com.hivemq.extension.sdk.api.annotations.NotNull;
import com.hivemq.extension.sdk.api.annotations.Nullable;

public class ClientSessionReplicationRequestV43 extends AbstractSequencedPayloadRequest {

    @NotNull
    private final String clientId;
    @NotNull
    private final SessionInfo session;

    public ClientSessionReplicationRequestV43(
            final long sequenceNumber,
            @NotNull final ClientRef clientRef,
            @NotNull final String clientId,
            @NotNull final SessionInfo session) {
        // The sequence number and ClientRef go to the superclass, and getSequenceNumber and
        // getPayload later read them from there.
        super(sequenceNumber, clientRef);
        this.clientId = clientId;
        this.session = session;
    }

    @Override
    @NotNull
    public String getRequestType() {
        return "ClientSessionReplicationRequest_4_3";
    }

    @NotNull
    public String getClientId() {
        return clientId;
    }

    @NotNull
    public SessionInfo getSession() {
        return session;
    }

    @Override
    @NotNull
    public String getRequestName() {
        return clientId;
    }

    @Nullable
    public static ClientSessionReplicationRequestV43 fromData(@Nullable ClientSessionReplicationRequest request) {
        // A null input yields null rather than an exception, so callers must be ready for a null
        // result.
        if (request == null) {
            return null;
        }
        // Example: an input with sequence number 7 gives an instance whose getSequenceNumber and
        // getTimestamp both return 7.
        return new ClientSessionReplicationRequestV43(
                request.getSequenceNumber(),
                request.getPayload(),
                request.getClientId(),
                SessionInfo.fromSessionState(request.getSession())
        );
    }

    /** The time of the replicated change: the sequence number it was sent with. */
    public long getTimestamp() {
        return getSequenceNumber();
    }

    /** The session's vector clock: the payload it was sent with. */
    public ClientRef getExpiryInterval() {
        return getPayload();
    }
}
