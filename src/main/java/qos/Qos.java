package qos;

import com.hivemq.extension.sdk.api.annotations.NotNull;
import com.hivemq.extension.sdk.api.annotations.Nullable;

/**
 * The MQTT quality of service levels. The code, the value and the QoS number of a level are the
 * same number (0, 1 or 2); that number is what the codecs write.
 */
public enum Qos {

    AT_MOST_ONCE(0),
    AT_LEAST_ONCE(1),
    EXACTLY_ONCE(2);

    private static final @NotNull Qos[] LOOKUP = values();

    private final int code;

    Qos(final int code) {
        this.code = code;
    }

    public int getCode() {
        return code;
    }

    public int getValue() {
        return code;
    }

    public int getQosNumber() {
        return code;
    }

    /**
     * @return the level of the given code, or null if the code names no level
     */
    public static @Nullable Qos fromCode(final int code) {
        if (code < 0 || code >= LOOKUP.length) {
            return null;
        }
        return LOOKUP[code];
    }

    public static @Nullable Qos fromValue(final int value) {
        return fromCode(value);
    }

    public static @Nullable Qos valueOf(final int qosNumber) {
        return fromCode(qosNumber);
    }
}
