/*
 * Replicates one subscription added for a client, together with a sequence number and a ClientRef
 * vector clock that the superclass keeps as its payload. The extra getters rename values: key is
 * the client id, request id is the type string, vector clock is the payload and timestamp is the
 * sequence number.
 */
package subscription;

import com.hivemq.extension.sdk.api.annotations.NotNull;

import client.ClientRef;

import app.client.Subscription;

import request.AbstractSequencedPayloadRequest;

public class ClientSessionSubscriptionAddReplicationRequest extends AbstractSequencedPayloadRequest {

    private final String clientId;
    private final Subscription subscription;

    public ClientSessionSubscriptionAddReplicationRequest(final long sequence,
            final ClientRef vectorClock,
            final String clientId,
            final Subscription topic) {
        super(sequence, vectorClock);
        this.clientId = clientId;
        // The constructor parameter named topic is a whole Subscription, stored as the
        // subscription field.
        this.subscription = topic;
    }

    @Override
    public String getRequestType() {
        return "ClientSessionSubscriptionAddReplicationRequest";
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

    public ClientRef getVectorClock() {
        return getPayload();
    }

    /**
     * The timestamp is the superclass sequence number, not a clock reading.
     */
    public long getTimestamp() {
        return getSequenceNumber();
    }
}
