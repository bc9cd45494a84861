/*
 * Carries one Subscription for a client, with a sequence number and a ClientRef vector clock that
 * AbstractSequencedPayloadRequest stores; the client id is its request name. Unlike the add
 * replication request, it defines no getKey, getRequestId, getVectorClock or getTimestamp aliases.
 */
package subscription;

import com.hivemq.extension.sdk.api.annotations.NotNull;

import client.ClientRef;

import app.client.Subscription;

import request.AbstractSequencedPayloadRequest;

public class ClientSessionSubscriptionRemoveReplicationRequest extends AbstractSequencedPayloadRequest {

    private final String clientId;
    private final Subscription subscription;

    public ClientSessionSubscriptionRemoveReplicationRequest(final long sequence,
            final ClientRef vectorClock,
            final String clientId,
            final Subscription subscription) {
        super(sequence, vectorClock);
        this.clientId = clientId;
        this.subscription = subscription;
    }

    @Override
    public String getRequestType() {
        return "ClientSessionSubscriptionRemoveReplicationRequest";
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
}
