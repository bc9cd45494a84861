/*
 * Asks to add one subscription for a client under a sequence number held by
 * AbstractSequencedRequest, without a vector clock. The key is the client id and the request id is
 * the type string, the same mapping the replication variant uses.
 */
package subscription;

import com.hivemq.extension.sdk.api.annotations.NotNull;

import app.client.Subscription;

import request.AbstractSequencedRequest;

public class ClientSessionSubscriptionAddRequest extends AbstractSequencedRequest {


    /**
     * Neither field is null-checked, unlike in the batched add request.
     */
    private final String clientId;
    private final Subscription subscription;

    public ClientSessionSubscriptionAddRequest(final long sequence, final String clientId,
            final Subscription subscription) {
        super(sequence);
        this.clientId = clientId;
        this.subscription = subscription;
    }

    @Override
    public String getRequestType() {
        return "ClientSessionSubscriptionAddRequest";
    }

    public String getClientId() {
        return clientId;
    }

    public Subscription getSubscription() {
        return subscription;
    }

    @Override
    public @NotNull String getRequestName() {
        return clientId;
    }

    public @NotNull String getKey() {
        return getRequestName();
    }

    public @NotNull String getRequestId() {
        return getRequestType();
    }
}
