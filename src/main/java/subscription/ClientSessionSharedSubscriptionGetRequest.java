/*
 * Asks for one client's shared subscriptions as a KeyedRequest, keyed by that client's id.
 */
package subscription;

import com.hivemq.extension.sdk.api.annotations.NotNull;

import request.KeyedRequest;

public class ClientSessionSharedSubscriptionGetRequest implements KeyedRequest {

    private final @NotNull String clientId;

    public ClientSessionSharedSubscriptionGetRequest(
            @NotNull final String clientId) {
        this.clientId = clientId;
    }

    @Override
    public @NotNull String getRequestType() {
        return "ClientSessionSharedSubscriptionGetRequest";
    }

    public @NotNull String getClientId() {
        return clientId;
    }

    /**
     * The key is the client id itself, the same value getClientId returns, so all requests for one
     * client share one key.
     */
    @Override
    public @NotNull String getRequestName() {
        return clientId;
    }
}
