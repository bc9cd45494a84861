/*
 * Maps each UNSUBACK reason code to its byte value, which getCode and getValue both return, and
 * fromCode maps a byte back by scanning the seven constants in declaration order.
 */
package app.mqtt.reasoncodes;

import app.mqtt.base.AbstractPacket;
import com.hivemq.extension.sdk.api.annotations.Nullable;

/**
 * Reason codes of an UNSUBACK, one per topic filter of the UNSUBSCRIBE (MQTT 5 codes).
 */
public enum UnsubackReasonCode2 implements AbstractPacket.ReasonCodeValue {

    SUCCESS(0x00),
    NO_SUBSCRIPTIONS_EXISTED(0x11),
    UNSPECIFIED_ERROR(0x80),
    IMPLEMENTATION_SPECIFIC_ERROR(0x83),
    NOT_AUTHORIZED(0x87),
    TOPIC_FILTER_INVALID(0x8F),
    PACKET_IDENTIFIER_IN_USE(0x91);

    private final int code;

    UnsubackReasonCode2(final int code) {
        this.code = code;
    }

    public int getCode() {
        return code;
    }

    @Override
    public int getValue() {
        return code;
    }

    /**
     * A value not listed yields null instead of an exception; for example fromCode(0x87) gives
     * NOT_AUTHORIZED while fromCode(0x01) gives null, so callers must handle the null.
     */
    public static @Nullable UnsubackReasonCode2 fromCode(final int code) {
        for (final UnsubackReasonCode2 reasonCode : values()) {
            if (reasonCode.code == code) {
                return reasonCode;
            }
        }
        return null;
    }
}
