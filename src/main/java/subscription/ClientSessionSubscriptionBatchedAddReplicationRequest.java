/*
 * Replicates a whole set of subscriptions added for one client in one message, with a sequence
 * number and a ClientRef vector clock stored by the superclass as payload. As in the single-add
 * replication request, the key is the client id, the id is the type string, the clock is the
 * payload and the timestamp is the sequence number.
 */
package subscription;

import com.google.common.collect.ImmutableSet;
import com.hivemq.extension.sdk.api.annotations.NotNull;

import client.ClientRef;

import app.client.Subscription;

import request.AbstractSequencedPayloadRequest;

public class ClientSessionSubscriptionBatchedAddReplicationRequest extends AbstractSequencedPayloadRequest {


    private final String clientId;
    /**
     * Being a Guava ImmutableSet, subscriptions that are equal appear only once.
     */
    private final ImmutableSet<Subscription> subscriptions;

    public ClientSessionSubscriptionBatchedAddReplicationRequest(final long sequence,
            final ClientRef vectorClock,
            final String clientId,
            final ImmutableSet<Subscription> subscriptions) {
        // No argument is null-checked here, unlike in the non-replicated batched add.
        super(sequence, vectorClock);
        this.clientId = clientId;
        this.subscriptions = subscriptions;
    }

    @Override
    public String getRequestType() {
        return "ClientSessionSubscriptionBatchedAddReplicationRequest";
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

    public @NotNull String getKey() {
        return getRequestName();
    }

    public @NotNull String getRequestId() {
        return getRequestType();
    }

    public ClientRef getVectorClock() {
        return getPayload();
    }

    public long getTimestamp() {
        return getSequenceNumber();
    }
}
