package retained2;

import com.hivemq.extension.sdk.api.annotations.NotNull;
import dashboard.DashboardItem;

import java.util.Objects;

/**
 * One retained message as listed in the control center: its topic, payload size, creation time
 * and expiry. The topic is the key.
 */
public class EntryRecord implements DashboardItem<String> {

    private final long timestamp;
    private final int packetId;
    private final @NotNull String topic;
    private final long expiryInterval;

    /**
     * @param packetId the payload size in bytes, stored in the record's packet id field
     */
    public EntryRecord(final long timestamp, final int packetId, final @NotNull String topic, final long expiryInterval) {
        this.timestamp = timestamp;
        this.packetId = packetId;
        this.topic = topic;
        this.expiryInterval = expiryInterval;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public int getPacketId() {
        return packetId;
    }

    public @NotNull String getTopic() {
        return topic;
    }

    public long getExpiryInterval() {
        return expiryInterval;
    }

    public @NotNull String getKey() {
        return topic;
    }

    public long getPayloadSize() {
        return packetId;
    }

    public long getCreationDate() {
        return timestamp;
    }

    @Override
    public @NotNull String getSortKey() {
        return topic;
    }

    @Override
    public boolean equals(final Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof EntryRecord)) {
            return false;
        }
        final EntryRecord that = (EntryRecord) o;
        return timestamp == that.timestamp && packetId == that.packetId && expiryInterval == that.expiryInterval
                && topic.equals(that.topic);
    }

    @Override
    public int hashCode() {
        return Objects.hash(timestamp, packetId, topic, expiryInterval);
    }
}
