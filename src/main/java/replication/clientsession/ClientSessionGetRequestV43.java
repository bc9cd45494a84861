/*
 * Asks for one client's session by client id, with a flag saying whether the session itself should
 * be included.
 */
package replication.clientsession;

import request.KeyedRequest;

import com.hivemq.extension.sdk.api.annotations.NotNull;

public class ClientSessionGetRequestV43 implements KeyedRequest {

    @NotNull
    private final String clientId;
    private final boolean includeSession;

    /**
     * The one-argument form sets includeSession to true, so callers that omit the flag get the
     * session included.
     */
    public ClientSessionGetRequestV43(@NotNull final String clientId) {
        this.clientId = clientId;
        this.includeSession = true;
    }

    public ClientSessionGetRequestV43(@NotNull final String clientId, final boolean includeSession) {
        this.clientId = clientId;
        this.includeSession = includeSession;
    }

    @Override
    @NotNull
    public String getRequestType() {
        return "ClientSessionGetRequest_4_3";
    }

    @NotNull
    public String getClientId() {
        return clientId;
    }

    public boolean isIncludeSession() {
        return includeSession;
    }

    @Override
    @NotNull
    public String getRequestName() {
        // Returns the client id, so the request name and getClientId always agree.
        return clientId;
    }
}
