package app.retain;

import com.hivemq.extension.sdk.api.annotations.NotNull;

/**
 * The MQTT 5 retain handling option of a subscription: whether retained messages are sent when
 * the subscription is made (0), only when it did not exist yet (1), or not at all (2).
 */
public enum RetainHandling {
    SEND(0),
    SEND_IF_SUBSCRIPTION_DOES_NOT_EXIST(1),
    DO_NOT_SEND(2);

    private final int value;

    RetainHandling(final int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }

    /**
     * @throws IllegalArgumentException for a value other than 0, 1 or 2.
     */
    public static @NotNull RetainHandling fromValue(final int value) {
        for (final RetainHandling retainHandling : values()) {
            if (retainHandling.value == value) {
                return retainHandling;
            }
        }
        throw new IllegalArgumentException("No retain handling for value " + value);
    }

    public static @NotNull RetainHandling fromCode(final int code) {
        return fromValue(code);
    }
}
