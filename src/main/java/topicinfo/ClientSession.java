/*
 * Immutable value for one subscriber handed between nodes, carrying the subscription identifiers
 * of all its matching subscriptions in one ImmutableIntArray. equals and hashCode cover every
 * field, including the identifiers. So the same client with identifiers in a different order or
 * count is a different value.
 */
package topicinfo;

import com.google.common.primitives.ImmutableIntArray;
import com.hivemq.extension.sdk.api.annotations.NotNull;
import com.hivemq.extension.sdk.api.annotations.Nullable;

import java.util.Objects;

/**
 * A subscriber as the topic tree hands it between nodes: its client id, session expiry interval,
 * MQTT protocol version, user name, the subscription identifiers of its matching subscriptions and
 * its response topic.
 */
public class ClientSession {

    private final @NotNull String clientId;
    private final int sessionExpiryInterval;
    private final byte protocolVersion;
    private final @Nullable String username;
    /**
     * ImmutableIntArray stores primitive ints without boxing and cannot change after construction,
     * so the getter can hand it out directly.
     */
    private final @NotNull ImmutableIntArray subscriptionIdentifiers;
    private final @Nullable String responseTopic;

    public ClientSession(final @NotNull String clientId,
                         final int sessionExpiryInterval,
                         final byte protocolVersion,
                         final @Nullable String username,
                         final @NotNull ImmutableIntArray subscriptionIdentifiers,
                         final @Nullable String responseTopic) {
        this.clientId = clientId;
        this.sessionExpiryInterval = sessionExpiryInterval;
        this.protocolVersion = protocolVersion;
        this.username = username;
        this.subscriptionIdentifiers = subscriptionIdentifiers;
        this.responseTopic = responseTopic;
    }

    public @NotNull String getClientId() {
        return clientId;
    }

    public int getSessionExpiryInterval() {
        return sessionExpiryInterval;
    }

    public byte getProtocolVersion() {
        return protocolVersion;
    }

    public @Nullable String getUsername() {
        return username;
    }

    public @NotNull ImmutableIntArray getSubscriptionIdentifiers() {
        return subscriptionIdentifiers;
    }

    public @Nullable String getResponseTopic() {
        return responseTopic;
    }

    @Override
    public boolean equals(final Object o) {
        // The identity check returns at once when an object is compared with itself, before any
        // field is read.
        if (this == o) {
            return true;
        }
        if (!(o instanceof ClientSession)) {
            return false;
        }
        final ClientSession that = (ClientSession) o;
        // ImmutableIntArray.equals compares length and elements in order, so [1, 2] and [2, 1]
        // differ; username and responseTopic may be null and go through Objects.equals.
        return sessionExpiryInterval == that.sessionExpiryInterval && protocolVersion == that.protocolVersion
                && clientId.equals(that.clientId) && Objects.equals(username, that.username)
                && subscriptionIdentifiers.equals(that.subscriptionIdentifiers)
                && Objects.equals(responseTopic, that.responseTopic);
    }

    @Override
    public int hashCode() {
        // Must stay in step with equals: a field added to one has to be added to the other, or
        // equal sessions may hash differently.
        return Objects.hash(clientId, sessionExpiryInterval, protocolVersion, username, subscriptionIdentifiers, responseTopic);
    }
}
