/*
 * A keyed request for one client's session by client ID, with a flag for whether details are
 * included.
 */
package session.request;

import com.hivemq.extension.sdk.api.annotations.NotNull;

import request.KeyedRequest;

public class ClientSessionGetRequest implements KeyedRequest {

    private final String clientId;
    private final boolean includeDetails;

    /**
     * The one-argument form sets includeDetails to true, so leaving out the flag means details are
     * included; only the two-argument constructor can turn them off.
     */
    public ClientSessionGetRequest(final String clientId) {
        this.clientId = clientId;
        includeDetails = true;
    }

    public ClientSessionGetRequest(final String clientId, final boolean includeDetails) {
        this.clientId = clientId;
        this.includeDetails = includeDetails;
    }

    @Override
    public String getRequestType() {
        return "ClientSessionGetRequest";
    }

    public String getClientId() {
        return clientId;
    }

    public boolean isIncludeDetails() {
        return includeDetails;
    }

    @Override
    public @NotNull String getRequestName() {
        return clientId;
    }
}
