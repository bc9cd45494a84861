/*
 * Holds the fields of an outgoing DISCONNECT packet, each set once in the constructor and read
 * through getters. Its nested reason-code enum carries the wire byte for each reason.
 * ClientDisconnector builds one from a DisconnectReason by matching constant names.
 */
package disconnect;

import app.mqtt.MqttPacket;
import app.mqtt.base.UserProperties2;
import app.widget.PacketType;
import com.hivemq.extension.sdk.api.annotations.NotNull;
import com.hivemq.extension.sdk.api.annotations.Nullable;
import com.hivemq.extension.sdk.api.packets.general.DisconnectedReasonCode;

/**
 * An MQTT DISCONNECT packet. A session expiry interval of {@link Long#MAX_VALUE} means the packet
 * does not set one.
 */
public class DisconnectMessage implements MqttPacket {

    /**
     * Compared by value; any other value, 0 included, counts as an interval that is set.
     */
    public static final long SESSION_EXPIRY_NOT_SET = Long.MAX_VALUE;

    /**
     * The reason codes of a DISCONNECT (MQTT 5); each maps to the extension SDK's reason code of
     * the same name.
     */
    public enum ReasonCode {
        /**
         * The constants repeat DisconnectReason's names and codes one for one, which is what lets
         * ClientDisconnector convert between the two with valueOf(name()).
         */
        NORMAL_DISCONNECTION(0x00),
        DISCONNECT_WITH_WILL_MESSAGE(0x04),
        UNSPECIFIED_ERROR(0x80),
        MALFORMED_PACKET(0x81),
        PROTOCOL_ERROR(0x82),
        IMPLEMENTATION_SPECIFIC_ERROR(0x83),
        NOT_AUTHORIZED(0x87),
        SERVER_BUSY(0x89),
        SERVER_SHUTTING_DOWN(0x8B),
        BAD_AUTHENTICATION_METHOD(0x8C),
        KEEP_ALIVE_TIMEOUT(0x8D),
        SESSION_TAKEN_OVER(0x8E),
        TOPIC_FILTER_INVALID(0x8F),
        TOPIC_NAME_INVALID(0x90),
        RECEIVE_MAXIMUM_EXCEEDED(0x93),
        TOPIC_ALIAS_INVALID(0x94),
        PACKET_TOO_LARGE(0x95),
        MESSAGE_RATE_TOO_HIGH(0x96),
        QUOTA_EXCEEDED(0x97),
        ADMINISTRATIVE_ACTION(0x98),
        PAYLOAD_FORMAT_INVALID(0x99),
        RETAIN_NOT_SUPPORTED(0x9A),
        QOS_NOT_SUPPORTED(0x9B),
        USE_ANOTHER_SERVER(0x9C),
        SERVER_MOVED(0x9D),
        SHARED_SUBSCRIPTIONS_NOT_SUPPORTED(0x9E),
        CONNECTION_RATE_EXCEEDED(0x9F),
        MAXIMUM_CONNECT_TIME(0xA0),
        SUBSCRIPTION_IDENTIFIERS_NOT_SUPPORTED(0xA1),
        WILDCARD_SUBSCRIPTIONS_NOT_SUPPORTED(0xA2);

        private final int value;

        ReasonCode(final int value) {
            this.value = value;
        }

        /**
         * The byte written on the wire, held as an int in the range 0x00 to 0xA2.
         */
        public int getValue() {
            return value;
        }

        /**
         * Matches by name, not by value, so a constant whose name the SDK enum lacks throws
         * IllegalArgumentException here.
         */
        public @NotNull DisconnectedReasonCode toDisconnectedReasonCode() {
            return DisconnectedReasonCode.valueOf(name());
        }
    }

    private final @NotNull ReasonCode reasonCode;
    private final @Nullable String reasonString;
    private final @NotNull UserProperties2 userProperties;
    private final @Nullable String serverReference;
    private final long sessionExpiryInterval;

    /**
     * Stores the arguments as given without checks; a null reasonString or serverReference means
     * the property is absent.
     */
    public DisconnectMessage(final @NotNull ReasonCode reasonCode,
                             final @Nullable String reasonString,
                             final @NotNull UserProperties2 userProperties,
                             final @Nullable String serverReference,
                             final long sessionExpiryInterval) {
        this.reasonCode = reasonCode;
        this.reasonString = reasonString;
        this.userProperties = userProperties;
        this.serverReference = serverReference;
        this.sessionExpiryInterval = sessionExpiryInterval;
    }

    @Override
    public @NotNull PacketType getPacketType() {
        // Fixed for this class, whatever the reason code.
        return PacketType.DISCONNECT;
    }

    public @NotNull ReasonCode getReasonCode() {
        return reasonCode;
    }

    public @Nullable String getReasonString() {
        return reasonString;
    }

    public @NotNull UserProperties2 getUserProperties() {
        return userProperties;
    }

    /**
     * Returns the same object as getUserProperties.
     */
    public @NotNull UserProperties2 getProperties() {
        return userProperties;
    }

    public @Nullable String getServerReference() {
        return serverReference;
    }

    /**
     * Equal to SESSION_EXPIRY_NOT_SET when the packet carries no interval.
     */
    public long getSessionExpiryInterval() {
        return sessionExpiryInterval;
    }
}
