package clientqueue;

import com.hivemq.extension.sdk.api.annotations.NotNull;

import java.util.Comparator;

/**
 * The keys of the client queues.
 */
public final class QueueKeys {

    private QueueKeys() {
    }

    /**
     * A queue: a client's own queue or, when shared, a shared subscription's queue, by its id.
     * Keys sort by id, then non-shared before shared, which is the order queue paging resumes in.
     */
    public static final class TopicKey implements Comparable<TopicKey> {

        private static final @NotNull Comparator<TopicKey> ORDER =
                Comparator.comparing(TopicKey::getQueueId).thenComparing(TopicKey::isShared);

        private final @NotNull String queueId;
        private final boolean shared;

        public TopicKey(final @NotNull String queueId, final boolean shared) {
            this.queueId = queueId;
            this.shared = shared;
        }

        public @NotNull String getQueueId() {
            return queueId;
        }

        public boolean isShared() {
            return shared;
        }

        @Override
        public int compareTo(final @NotNull TopicKey o) {
            return ORDER.compare(this, o);
        }

        @Override
        public boolean equals(final Object o) {
            if (this == o) {
                return true;
            }
            if (!(o instanceof TopicKey)) {
                return false;
            }
            final TopicKey that = (TopicKey) o;
            return shared == that.shared && queueId.equals(that.queueId);
        }

        @Override
        public int hashCode() {
            return 31 * queueId.hashCode() + (shared ? 1 : 0);
        }

        @Override
        public String toString() {
            return (shared ? "shared:" : "") + queueId;
        }
    }
}
