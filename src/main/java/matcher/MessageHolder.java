package matcher;

import com.hivemq.extension.sdk.api.annotations.NotNull;

/**
 * A stored value with the timestamp (ms) of its last change.
 */
public class MessageHolder<T> {

    private final @NotNull T value;
    private final long timestamp;

    public MessageHolder(final @NotNull T value, final long timestamp) {
        this.value = value;
        this.timestamp = timestamp;
    }

    public @NotNull T getValue() {
        return value;
    }

    public long getTimestamp() {
        return timestamp;
    }
}
