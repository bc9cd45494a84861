/*
 * A sequenced request with a ClientRef payload that names only a client, by id, which is also its
 * request name. Unlike the other replication requests, it carries no subscription or topic.
 */
package subscription;

import com.hivemq.extension.sdk.api.annotations.NotNull;

import client.ClientRef;

import request.AbstractSequencedPayloadRequest;

public class ClientSessionSubscriptionRemoveAllReplicationRequest extends AbstractSequencedPayloadRequest {

    private final @NotNull String clientId;

    public ClientSessionSubscriptionRemoveAllReplicationRequest(final long sequence,
            final @NotNull ClientRef vectorClock,
            final @NotNull String clientId) {
        super(sequence, vectorClock);
        this.clientId = clientId;
    }

    @Override
    public @NotNull String getRequestType() {
        return "ClientSessionSubscriptionRemoveAllReplicationRequest";
    }

    public @NotNull String getClientId() {
        return clientId;
    }

    @Override
    public @NotNull String getRequestName() {
        return clientId;
    }
}
