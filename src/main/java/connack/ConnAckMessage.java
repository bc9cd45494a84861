/*
 * Holds one MQTT CONNACK as an immutable value. The constructor stores its eighteen arguments
 * unchanged, each getter returns its field, and getPacketType is fixed to CONNACK. Optional
 * properties are either nullable references or carried through the two sentinel constants, so a
 * reader of the expiry or keep alive must compare them against those constants before treating
 * them as real values.
 */
package connack;

import app.mqtt.MqttPacket;
import app.mqtt.base.UserProperties2;
import app.widget.PacketType;
import com.hivemq.extension.sdk.api.annotations.NotNull;
import com.hivemq.extension.sdk.api.annotations.Nullable;
import qos.Qos;

/**
 * An MQTT CONNACK packet. A session expiry interval of {@link Long#MAX_VALUE} and a server keep
 * alive of -1 mean the packet does not set them.
 */
public class ConnAckMessage implements MqttPacket {

    /**
     * Long.MAX_VALUE lies far above 4_294_967_295, the largest interval the four-byte MQTT field
     * can carry, so no real interval can be mistaken for this marker.
     */
    public static final long SESSION_EXPIRY_NOT_SET = Long.MAX_VALUE;
    /**
     * A real keep alive is a two-byte unsigned value from 0 to 65535, so -1 cannot occur as a real
     * value.
     */
    public static final int KEEP_ALIVE_NOT_SET = -1;

    /**
     * The reason codes of a CONNACK (MQTT 5); 0x80 and above refuse the connection.
     */
    public enum ReasonCode {
        /**
         * Codes are listed by value, but not every byte in the range has a constant; SUCCESS is
         * the only one below 0x80.
         */
        SUCCESS(0x00),
        UNSPECIFIED_ERROR(0x80),
        MALFORMED_PACKET(0x81),
        PROTOCOL_ERROR(0x82),
        IMPLEMENTATION_SPECIFIC_ERROR(0x83),
        UNSUPPORTED_PROTOCOL_VERSION(0x84),
        CLIENT_IDENTIFIER_NOT_VALID(0x85),
        BAD_USER_NAME_OR_PASSWORD(0x86),
        NOT_AUTHORIZED(0x87),
        SERVER_UNAVAILABLE(0x88),
        SERVER_BUSY(0x89),
        BANNED(0x8A),
        BAD_AUTHENTICATION_METHOD(0x8C),
        TOPIC_NAME_INVALID(0x90),
        PACKET_TOO_LARGE(0x95),
        QUOTA_EXCEEDED(0x97),
        PAYLOAD_FORMAT_INVALID(0x99),
        RETAIN_NOT_SUPPORTED(0x9A),
        QOS_NOT_SUPPORTED(0x9B),
        USE_ANOTHER_SERVER(0x9C),
        SERVER_MOVED(0x9D),
        CONNECTION_RATE_EXCEEDED(0x9F);

        /**
         * The byte written in the CONNACK reason code field, for example 0x87 for NOT_AUTHORIZED.
         */
        private final int value;

        ReasonCode(final int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }
    }

    private final @NotNull ReasonCode reasonCode;
    private final boolean sessionPresent;
    /**
     * In seconds, or SESSION_EXPIRY_NOT_SET when the packet carries none.
     */
    private final long sessionExpiryInterval;
    /**
     * In seconds, or KEEP_ALIVE_NOT_SET when the packet carries none.
     */
    private final int serverKeepAlive;
    private final @Nullable String assignedClientIdentifier;
    private final @Nullable String authMethod;
    /**
     * Stored as the caller's own array, not a copy, so changes the caller makes after construction
     * show through getAuthData.
     */
    private final byte @Nullable [] authData;
    private final int serverReceiveMaximum;
    private final int topicAliasMaximum;
    /**
     * A long because the MQTT maximum packet size is a four-byte unsigned value, which can exceed
     * Integer.MAX_VALUE.
     */
    private final long maximumPacketSize;
    private final @Nullable Qos maximumQos;
    private final boolean retainAvailable;
    private final boolean wildcardSubscriptionAvailable;
    private final boolean subscriptionIdentifierAvailable;
    private final boolean sharedSubscriptionAvailable;
    private final @Nullable String serverReference;
    private final @Nullable String reasonString;
    private final @NotNull UserProperties2 properties;

    /**
     * No argument is checked here. Nullability is only declared by the annotations, so a null
     * reasonCode or properties is stored as it is.
     */
    public ConnAckMessage(final @NotNull ReasonCode reasonCode,
                          final boolean sessionPresent,
                          final long sessionExpiryInterval,
                          final int serverKeepAlive,
                          final @Nullable String assignedClientIdentifier,
                          final @Nullable String authMethod,
                          final byte @Nullable [] authData,
                          final int serverReceiveMaximum,
                          final int topicAliasMaximum,
                          final long maximumPacketSize,
                          final @Nullable Qos maximumQos,
                          final boolean retainAvailable,
                          final boolean wildcardSubscriptionAvailable,
                          final boolean subscriptionIdentifierAvailable,
                          final boolean sharedSubscriptionAvailable,
                          final @Nullable String serverReference,
                          final @Nullable String reasonString,
                          final @NotNull UserProperties2 properties) {
        this.reasonCode = reasonCode;
        this.sessionPresent = sessionPresent;
        this.sessionExpiryInterval = sessionExpiryInterval;
        this.serverKeepAlive = serverKeepAlive;
        this.assignedClientIdentifier = assignedClientIdentifier;
        this.authMethod = authMethod;
        this.authData = authData;
        this.serverReceiveMaximum = serverReceiveMaximum;
        this.topicAliasMaximum = topicAliasMaximum;
        this.maximumPacketSize = maximumPacketSize;
        this.maximumQos = maximumQos;
        this.retainAvailable = retainAvailable;
        this.wildcardSubscriptionAvailable = wildcardSubscriptionAvailable;
        this.subscriptionIdentifierAvailable = subscriptionIdentifierAvailable;
        this.sharedSubscriptionAvailable = sharedSubscriptionAvailable;
        this.serverReference = serverReference;
        this.reasonString = reasonString;
        this.properties = properties;
    }

    /**
     * A fixed type lets generic packet handling tell this packet apart without inspecting its
     * fields.
     */
    @Override
    public @NotNull PacketType getPacketType() {
        return PacketType.CONNACK;
    }

    public @NotNull ReasonCode getReasonCode() {
        return reasonCode;
    }

    public boolean isSessionPresent() {
        return sessionPresent;
    }

    public long getSessionExpiryInterval() {
        return sessionExpiryInterval;
    }

    public int getServerKeepAlive() {
        return serverKeepAlive;
    }

    public @Nullable String getAssignedClientIdentifier() {
        return assignedClientIdentifier;
    }

    public @Nullable String getAuthMethod() {
        return authMethod;
    }

    /**
     * Returns the stored array itself, so a caller that modifies it changes this packet.
     */
    public byte @Nullable [] getAuthData() {
        return authData;
    }

    public int getServerReceiveMaximum() {
        return serverReceiveMaximum;
    }

    public int getTopicAliasMaximum() {
        return topicAliasMaximum;
    }

    public long getMaximumPacketSize() {
        return maximumPacketSize;
    }

    public @Nullable Qos getMaximumQos() {
        return maximumQos;
    }

    public boolean isRetainAvailable() {
        return retainAvailable;
    }

    public boolean isWildcardSubscriptionAvailable() {
        return wildcardSubscriptionAvailable;
    }

    public boolean isSubscriptionIdentifierAvailable() {
        return subscriptionIdentifierAvailable;
    }

    public boolean isSharedSubscriptionAvailable() {
        return sharedSubscriptionAvailable;
    }

    public @Nullable String getServerReference() {
        return serverReference;
    }

    public @Nullable String getReasonString() {
        return reasonString;
    }

    public @NotNull UserProperties2 getProperties() {
        return properties;
    }
}
