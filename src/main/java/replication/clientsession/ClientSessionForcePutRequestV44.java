/*
 * Has the same shape as the _4_3 force-put request, but holds an ExtendedSessionState instead of a
 * SessionInfo and reports the _4_4 request type. Its toRequest builds a
 * ClientSessionForcePutRequest by passing the client id, session and timestamp straight through.
 * Unlike the sibling class, it has no session conversion step.
 */
package replication.clientsession;

import session.request.ClientSessionForcePutRequest;

import request.KeyedRequest;
import session2.ExtendedSessionState;

import com.google.common.base.Preconditions;
import com.hivemq.extension.sdk.api.annotations.NotNull;

public class ClientSessionForcePutRequestV44 implements KeyedRequest {

    @NotNull
    private final String clientId;
    @NotNull
    private final ExtendedSessionState session;
    private final long timestamp;

    public ClientSessionForcePutRequestV44(@NotNull final String clientId, @NotNull final ExtendedSessionState session, final long timestamp) {
        this.session = session;
        // A null client id makes Guava's checkNotNull throw NullPointerException with this
        // message. The session and timestamp are not checked.
        Preconditions.checkNotNull(clientId, "Client Id must not be null");
        this.clientId = clientId;
        this.timestamp  = timestamp;
    }

    @Override
    @NotNull
    public String getRequestType() {
        return "ClientSessionForcePutRequest_4_4";
    }

    @NotNull
    public String getClientId() {
        return clientId;
    }

    public long getTimestamp() {
        return timestamp;
    }

    @NotNull
    public ExtendedSessionState getSession() {
        return session;
    }

    @Override
    @NotNull
    public String getRequestName() {
        return clientId;
    }

    public static ClientSessionForcePutRequest toRequest(@NotNull final ClientSessionForcePutRequestV44 request){
        // The session object is handed over as it is, so the new request and this one refer to the
        // same ExtendedSessionState.
        return new ClientSessionForcePutRequest(request.getClientId(), request.getSession(), request.getTimestamp());
    }
}
