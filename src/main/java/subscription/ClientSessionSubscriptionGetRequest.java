/*
 * Asks for one client's subscriptions as a KeyedRequest, keyed by the client id.
 */
package subscription;

import com.hivemq.extension.sdk.api.annotations.NotNull;

import request.KeyedRequest;

public class ClientSessionSubscriptionGetRequest implements KeyedRequest {

    private final String clientId;

    public ClientSessionSubscriptionGetRequest(
            final String clientId) {
        this.clientId = clientId;
    }

    @Override
    public String getRequestType() {
        return "ClientSessionSubscriptionGetRequest";
    }

    public String getClientId() {
        return clientId;
    }

    @Override
    public @NotNull String getRequestName() {
        return clientId;
    }

    /**
     * getKey and getRequestId call getRequestName and getRequestType instead of reading fields, so
     * a subclass overriding those methods changes both aliases too.
     */
    public @NotNull String getKey() {
        return getRequestName();
    }

    public @NotNull String getRequestId() {
        return getRequestType();
    }
}
