/*
 * Carries a forced write of one client's session, with a request type string ending in _4_3. The
 * constructor rejects a null client id and stores the session and timestamp as given. The static
 * toRequest method turns an instance into a ClientSessionForcePutRequest. It converts the
 * SessionInfo through SessionInfo.toSessionState and passes the client id and timestamp through
 * unchanged.
 */
package replication.clientsession;

import session.request.ClientSessionForcePutRequest;

import request.KeyedRequest;
import session2.SessionInfo;

import com.google.common.base.Preconditions;
import com.hivemq.extension.sdk.api.annotations.NotNull;

public class ClientSessionForcePutRequestV43 implements KeyedRequest {

    @NotNull
    private final String clientId;
    @NotNull
    private final SessionInfo session;
    private final long timestamp;

    public ClientSessionForcePutRequestV43(@NotNull final String clientId, @NotNull final SessionInfo session, final long timestamp) {
        this.session = session;
        // Guava's checkNotNull throws NullPointerException with this message when clientId is
        // null. The session has already been assigned on the line above, but no object is returned
        // in that case.
        Preconditions.checkNotNull(clientId, "Client Id must not be null");
        this.clientId = clientId;
        this.timestamp  = timestamp;
    }

    @Override
    @NotNull
    public String getRequestType() {
        return "ClientSessionForcePutRequest_4_3";
    }

    @NotNull
    public String getClientId() {
        return clientId;
    }

    public long getTimestamp() {
        return timestamp;
    }

    @NotNull
    public SessionInfo getSession() {
        return session;
    }

    @Override
    @NotNull
    public String getRequestName() {
        // The request name is the client id, the same value getClientId returns.
        return clientId;
    }

    public static ClientSessionForcePutRequest toRequest(@NotNull final ClientSessionForcePutRequestV43 request){
        return new ClientSessionForcePutRequest(request.getClientId(), SessionInfo.toSessionState(request.getSession()), request.getTimestamp());
    }
}
