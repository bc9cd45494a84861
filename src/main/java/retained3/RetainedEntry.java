package retained3;

import client.ClientRef;

import com.hivemq.extension.sdk.api.annotations.NotNull;
import com.hivemq.extension.sdk.api.annotations.Nullable;

import message.RetainedMessage;
import retained2.TelmeLin;

/**
 * Holds a topic together with its retained message, timestamp and client reference. All fields are
 * final.
 */
public class RetainedEntry {

    private final @NotNull String topic;
    /**
     * May be null, so callers must check it before use. The retained message is a TelmeLin (its only
     * kind), as the replication requests built from this entry take it.
     */
    private final @Nullable TelmeLin message;
    private final long timestamp;
    private final @NotNull ClientRef properties;

    public RetainedEntry(@NotNull String topic, @Nullable RetainedMessage message, long timestamp, @NotNull ClientRef properties) {
        this.topic = topic;
        this.message = (TelmeLin) message;
        this.timestamp = timestamp;
        this.properties = properties;
    }

    public @NotNull String getTopic() {
        return topic;
    }

    public @Nullable TelmeLin getMessage() {
        return message;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public @NotNull ClientRef getProperties() {
        return properties;
    }
}
