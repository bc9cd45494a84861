/*
 * Lists the reason codes a refused connect can carry, each constant holding its numeric code, and
 * maps a received code back to its constant.
 */
package reasoncodes;

import com.hivemq.extension.sdk.api.annotations.Nullable;

/**
 * Reason codes of a refused connect, as sent in the CONNACK (MQTT 5 codes).
 */
public enum ConnectFailureReason {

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

    private final int code;

    ConnectFailureReason(final int code) {
        this.code = code;
    }

    public int getCode() {
        return code;
    }

    /**
     * The reason with the given code, null for an unknown code.
     */
    public static @Nullable ConnectFailureReason fromCode(final int code) {
        // Linear scan over the 21 constants; values() returns a fresh copy of the array on each
        // call.
        for (final ConnectFailureReason reason : values()) {
            if (reason.code == code) {
                return reason;
            }
        }
        // A code with no constant, such as 0x8B or any value below 0x80, gives null, so callers
        // must handle a null result.
        return null;
    }
}
