/*
 * A keyed request for one client's details by client ID. The ID is stored unchecked and also
 * serves as the request name.
 */
package session.request;

import com.hivemq.extension.sdk.api.annotations.NotNull;

import request.KeyedRequest;

public class ClientSessionGetDetailRequest implements KeyedRequest {

    private final String clientId;

    public ClientSessionGetDetailRequest(final String clientId) {
        this.clientId = clientId;
    }

    @Override
    public String getRequestType() {
        return "ClientDetailSessionGetRequest";
    }

    @Override
    public @NotNull String getRequestName() {
        return clientId;
    }

    public String getClientId() {
        return clientId;
    }

}
