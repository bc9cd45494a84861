package tree;

import com.hivemq.extension.sdk.api.annotations.NotNull;

/**
 * Which subscriptions a subscriber query of the topic tree returns: all, only shared or only
 * individual ones.
 */
public enum Level2 {
    ALL(0),
    SHARED(1),
    INDIVIDUAL(2);

    private final int value;

    Level2(final int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }

    public static @NotNull Level2 fromValue(final int value) {
        for (final Level2 level : values()) {
            if (level.value == value) {
                return level;
            }
        }
        throw new IllegalArgumentException("No subscription filter with value " + value);
    }
}
