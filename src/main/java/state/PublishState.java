package state;

import com.hivemq.extension.sdk.api.annotations.Nullable;

/**
 * The outcome of a PUBREL: the MQTT 5 reason codes a PUBREL may carry. The codecs write a state as its value and read it back with fromValue.
 */
public enum PublishState {

    SUCCESS(0),
    PACKET_IDENTIFIER_NOT_FOUND(146);

    private final int value;

    PublishState(final int value) {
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
    public static @Nullable PublishState fromValue(final int value) {
        for (final PublishState state : values()) {
            if (state.value == value) {
                return state;
            }
        }
        return null;
    }

    public static @Nullable PublishState fromCode(final int code) {
        return fromValue(code);
    }
}
