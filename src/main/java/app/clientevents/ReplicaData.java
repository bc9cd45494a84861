/*
 * Carries one batch of a bucket's client events to a replica as a cluster message, named by its
 * request type string. The handle entries are keyed by ReplicaKey. Its value equality on client
 * bucket index and epoch lets two separately built keys find the same map entry. The time frame
 * entries are a list of PendingEvent, each tying a payload to a client bucket and the start of its
 * frame.
 */
package app.clientevents;

import com.hivemq.extension.sdk.api.annotations.NotNull;

import request.ClusterMessage;

import java.util.List;
import java.util.Map;
import java.util.Objects;

/**
 * A batch of client events of one bucket sent to a replica: the serialized handle entries per
 * client bucket and epoch, and the time frame entries.
 */
public class ReplicaData implements ClusterMessage {

    public final int bucket;
    public final @NotNull Map<ReplicaKey, byte[]> handles;
    public final @NotNull List<PendingEvent> pendingEvents;

    /**
     * The map and list are stored as given, not copied, so a change the caller makes to them
     * afterwards shows in this message.
     */
    public ReplicaData(final int bucket, final @NotNull Map<ReplicaKey, byte[]> handles, final @NotNull List<PendingEvent> pendingEvents) {
        this.bucket = bucket;
        this.handles = handles;
        this.pendingEvents = pendingEvents;
    }

    @Override
    public @NotNull String getRequestType() {
        return "ClientEventsReplicaData";
    }

    /**
     * A client bucket and an epoch.
     */
    public static class ReplicaKey {

        public final int clientBucketIndex;
        public final int epoch;

        public ReplicaKey(final int clientBucketIndex, final int epoch) {
            this.clientBucketIndex = clientBucketIndex;
            this.epoch = epoch;
        }

        @Override
        public boolean equals(final Object o) {
            if (this == o) {
                return true;
            }
            if (!(o instanceof ReplicaKey)) {
                return false;
            }
            final ReplicaKey that = (ReplicaKey) o;
            // Equal exactly when both index and epoch match, which agrees with hashCode below,
            // since it hashes the same two fields.
            return clientBucketIndex == that.clientBucketIndex && epoch == that.epoch;
        }

        @Override
        public int hashCode() {
            return Objects.hash(clientBucketIndex, epoch);
        }
    }

    /**
     * The time frame entry of a client bucket.
     */
    public static class PendingEvent {

        public final int clientBucketIndex;
        public final long timeFrameStart;
        public final byte @NotNull [] payload;

        public PendingEvent(final int clientBucketIndex, final long timeFrameStart, final byte @NotNull [] payload) {
            this.clientBucketIndex = clientBucketIndex;
            this.timeFrameStart = timeFrameStart;
            this.payload = payload;
        }
    }
}
