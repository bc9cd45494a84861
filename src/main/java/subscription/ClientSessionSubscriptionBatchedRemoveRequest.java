/*
 * Asks to remove a set of topic strings for one client at a given timestamp, as a KeyedRequest
 * keyed by the client id. It carries no vector clock, and unlike its replication counterpart it
 * checks no argument for null, so a null id or set is stored as given.
 */
package subscription;

import com.google.common.collect.ImmutableSet;
import com.hivemq.extension.sdk.api.annotations.NotNull;

import request.KeyedRequest;

public class ClientSessionSubscriptionBatchedRemoveRequest implements KeyedRequest {

    /**
     * A caller-supplied long, kept unchanged.
     */
    private final long timestamp;
    private final String clientId;
    private final ImmutableSet<String> topics;

    public ClientSessionSubscriptionBatchedRemoveRequest(final long timestamp,
            final String clientId,
            final ImmutableSet<String> topics) {
        this.timestamp = timestamp;
        this.clientId = clientId;
        this.topics = topics;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public String getClientId() {
        return clientId;
    }

    public ImmutableSet<String> getTopics() {
        return topics;
    }

    @Override
    public String getRequestType() {
        return "ClientSessionSubscriptionBatchedRemoveRequest";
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
