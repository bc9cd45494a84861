package disconnect;

import com.hivemq.extension.sdk.api.annotations.NotNull;
import com.hivemq.extension.sdk.api.annotations.Nullable;

/**
 * The MQTT 5 DISCONNECT reason codes. The code is the byte on the wire; the number is the
 * constant's position, which the cluster codecs write.
 */
public enum DisconnectReason {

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

    private static final @NotNull DisconnectReason[] VALUES = values();

    private final int code;

    DisconnectReason(final int code) {
        this.code = code;
    }

    public int getCode() {
        return code;
    }

    public int getNumber() {
        return ordinal();
    }

    /** The reason with this wire code, or null for an unknown code. */
    public static @Nullable DisconnectReason fromCode(final int code) {
        for (final DisconnectReason reason : VALUES) {
            if (reason.code == code) {
                return reason;
            }
        }
        return null;
    }

    /** The reason at this position, as {@link #getNumber()} gave it. */
    public static @NotNull DisconnectReason fromNumber(final int number) {
        if (number < 0 || number >= VALUES.length) {
            throw new IllegalArgumentException("No disconnect reason with number " + number);
        }
        return VALUES[number];
    }
}
