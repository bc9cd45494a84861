package format;

import com.hivemq.extension.sdk.api.annotations.Nullable;

/**
 * The MQTT 5 payload format indicator: unspecified bytes or UTF-8 encoded character data. The
 * codecs write an indicator as its value and read it back with fromValue.
 */
public enum PayloadFormatIndicator {

    UNSPECIFIED(0),
    UTF_8(1);

    private final int value;

    PayloadFormatIndicator(final int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }

    public int getCode() {
        return value;
    }

    /**
     * @return the state with the given value, or null if no state has it
     */
    public static @Nullable PayloadFormatIndicator fromValue(final int value) {
        for (final PayloadFormatIndicator state : values()) {
            if (state.value == value) {
                return state;
            }
        }
        return null;
    }

    public static @Nullable PayloadFormatIndicator fromCode(final int code) {
        return fromValue(code);
    }
}
