/*
 * Immutable value describing one subscriber as the topic tree returns it. Equality and hashing
 * cover all six fields, so two entries for the same client id that differ only in, say, maximum
 * packet size are distinct as set members and map keys.
 */
package topic;

import com.hivemq.extension.sdk.api.annotations.NotNull;
import com.hivemq.extension.sdk.api.annotations.Nullable;

import java.util.Objects;

/**
 * A subscriber of a topic as the topic tree hands it out, with what the delivery to it needs: its
 * session expiry, protocol version, user name, maximum packet size and response topic.
 */
public class ExtendedTopicInfo {

    private final @NotNull String clientId;
    private final int sessionExpiryInterval;
    private final byte protocolVersion;
    private final @Nullable String username;
    /**
     * Boxed so it can be null; equals and hashCode compare it with Objects.equals, so two nulls
     * match.
     */
    private final @Nullable Integer maximumPacketSize;
    private final @Nullable String responseTopic;

    public ExtendedTopicInfo(final @NotNull String clientId,
                             final int sessionExpiryInterval,
                             final byte protocolVersion,
                             final @Nullable String username,
                             final @Nullable Integer maximumPacketSize,
                             final @Nullable String responseTopic) {
        this.clientId = clientId;
        this.sessionExpiryInterval = sessionExpiryInterval;
        this.protocolVersion = protocolVersion;
        this.username = username;
        this.maximumPacketSize = maximumPacketSize;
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

    public @Nullable Integer getMaximumPacketSize() {
        return maximumPacketSize;
    }

    public @Nullable String getResponseTopic() {
        return responseTopic;
    }

    @Override
    public boolean equals(final Object o) {
        // instanceof also rejects null, so equals(null) returns false without a separate check;
        // there is no identity shortcut, which affects speed only, not the result.
        if (!(o instanceof ExtendedTopicInfo)) {
            return false;
        }
        final ExtendedTopicInfo that = (ExtendedTopicInfo) o;
        // The primitive fields are compared first as the cheapest checks; clientId is non-null by
        // contract, so its equals is called directly, while the three nullable fields go through
        // Objects.equals.
        return sessionExpiryInterval == that.sessionExpiryInterval && protocolVersion == that.protocolVersion &&
                clientId.equals(that.clientId) && Objects.equals(username, that.username) &&
                Objects.equals(maximumPacketSize, that.maximumPacketSize) && Objects.equals(responseTopic, that.responseTopic);
    }

    @Override
    public int hashCode() {
        // Hashes exactly the six fields that equals compares, so equal objects get equal hashes;
        // the int and byte are boxed by Objects.hash.
        return Objects.hash(clientId, sessionExpiryInterval, protocolVersion, username, maximumPacketSize, responseTopic);
    }
}
