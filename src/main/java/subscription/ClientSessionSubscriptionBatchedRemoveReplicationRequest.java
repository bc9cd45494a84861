/*
 * Replicates the removal of a set of topic strings for one client, keeping a timestamp and a
 * ClientRef vector clock in its own fields instead of using a sequenced superclass. It implements
 * KeyedRequest directly, with the client id as key and the type string as request id.
 */
package subscription;

import com.google.common.collect.ImmutableSet;
import com.hivemq.extension.sdk.api.annotations.NotNull;

import client.ClientRef;

import request.KeyedRequest;

import static com.google.common.base.Preconditions.checkNotNull;

public class ClientSessionSubscriptionBatchedRemoveReplicationRequest implements KeyedRequest {

    private final long timestamp;
    private final ClientRef vectorClock;
    private final String clientId;
    /**
     * Topics are plain strings here, not Subscription objects as in the add requests.
     */
    private final ImmutableSet<String> topics;

    public ClientSessionSubscriptionBatchedRemoveReplicationRequest(final long timestamp,
            final @NotNull ClientRef vectorClock,
            final @NotNull String clientId,
            final @NotNull ImmutableSet<String> topics) {
        // The three references are checked in this order, so a null clock is reported before a
        // null client id; the long timestamp needs no check and accepts any value, zero or
        // negative included.
        checkNotNull(vectorClock, "Vector Clock must not be null");
        checkNotNull(clientId, "Client id must not be null");
        checkNotNull(topics, "Topics must not be null");

        this.timestamp = timestamp;
        this.vectorClock = vectorClock;
        this.clientId = clientId;
        this.topics = topics;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public ClientRef getVectorClock() {
        return vectorClock;
    }

    public String getClientId() {
        return clientId;
    }

    public ImmutableSet<String> getTopics() {
        return topics;
    }

    @Override
    public String getRequestType() {
        return "ClientSessionSubscriptionBatchedRemoveReplicationRequest";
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
