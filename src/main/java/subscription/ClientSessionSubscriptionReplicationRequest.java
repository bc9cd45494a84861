/*
 * Carries the full subscription set of one client with a sequence number and a ClientRef vector
 * clock held by AbstractSequencedPayloadRequest; ClientSessionSubscriptionReplicateAllRequest
 * groups these in a set. The client id is its request name.
 */
package subscription;

import com.google.common.collect.ImmutableSet;
import com.hivemq.extension.sdk.api.annotations.NotNull;

import client.ClientRef;

import app.client.Subscription;

import request.AbstractSequencedPayloadRequest;

public class ClientSessionSubscriptionReplicationRequest extends AbstractSequencedPayloadRequest {


    private final String clientId;
    private final ImmutableSet<Subscription> subscriptions;

    /**
     * The subTopics parameter holds Subscription objects, stored unchanged as the subscriptions
     * field; no argument is null-checked.
     */
    public ClientSessionSubscriptionReplicationRequest(final long sequence,
            final ClientRef vectorClock,
            final String clientId,
            final ImmutableSet<Subscription> subTopics) {
        super(sequence, vectorClock);
        this.clientId = clientId;
        this.subscriptions = subTopics;
    }

    @Override
    public String getRequestType() {
        return "ClientSessionSubscriptionReplicationRequest";
    }

    public String getClientId() {
        return clientId;
    }

    public ImmutableSet<Subscription> getSubscriptions() {
        return subscriptions;
    }

    @Override
    public @NotNull String getRequestName() {
        return clientId;
    }
}
