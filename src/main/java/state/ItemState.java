package state;

import com.hivemq.extension.sdk.api.annotations.Nullable;

/**
 * The outcome of an acknowledged publish: the MQTT 5 reason codes a PUBACK or PUBREC may carry. The codecs write a state as its value and read it back with fromValue.
 */
public enum ItemState {

    SUCCESS(0),
    NO_MATCHING_SUBSCRIBERS(16),
    UNSPECIFIED_ERROR(128),
    IMPLEMENTATION_SPECIFIC_ERROR(131),
    NOT_AUTHORIZED(135),
    TOPIC_NAME_INVALID(144),
    PACKET_IDENTIFIER_IN_USE(145),
    QUOTA_EXCEEDED(151),
    PAYLOAD_FORMAT_INVALID(153);

    private final int value;

    ItemState(final int value) {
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
    public static @Nullable ItemState fromValue(final int value) {
        for (final ItemState state : values()) {
            if (state.value == value) {
                return state;
            }
        }
        return null;
    }

    public static @Nullable ItemState fromCode(final int code) {
        return fromValue(code);
    }
}
