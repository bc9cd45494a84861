/*
 * Immutable pair of a unique id and a queue id, with equality and hash code over both fields. Two
 * entries with the same unique id in different queues therefore stay distinct. There is no shared
 * flag, so a client queue and a shared queue with the same id are not told apart.
 */
package clientqueue;

import com.hivemq.extension.sdk.api.annotations.NotNull;

import java.util.Objects;

/**
 * A queued message's unique id and the queue (client id or shared subscription) that holds it.
 */
public class SessionInfo {

    private final @NotNull String uniqueId;
    private final @NotNull String queueId;

    public SessionInfo(final @NotNull String uniqueId, final @NotNull String queueId) {
        this.uniqueId = uniqueId;
        this.queueId = queueId;
    }

    public @NotNull String getUniqueId() {
        return uniqueId;
    }

    public @NotNull String getQueueId() {
        return queueId;
    }

    @Override
    public boolean equals(final Object o) {
        if (!(o instanceof SessionInfo)) {
            return false;
        }
        final SessionInfo that = (SessionInfo) o;
        return uniqueId.equals(that.uniqueId) && queueId.equals(that.queueId);
    }

    @Override
    public int hashCode() {
        return Objects.hash(uniqueId, queueId);
    }
}
