package state;

import com.hivemq.extension.sdk.api.annotations.Nullable;

/**
 * The outcome of a PUBCOMP: the MQTT 5 reason codes a PUBCOMP may carry. The codecs write a state as its value and read it back with fromValue.
 */
public enum PubCompState {

    SUCCESS(0),
    PACKET_IDENTIFIER_NOT_FOUND(146);

    private final int value;

    PubCompState(final int value) {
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
    public static @Nullable PubCompState fromValue(final int value) {
        for (final PubCompState state : values()) {
            if (state.value == value) {
                return state;
            }
        }
        return null;
    }

    public static @Nullable PubCompState fromCode(final int code) {
        return fromValue(code);
    }
}
