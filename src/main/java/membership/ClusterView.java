package membership;

import com.hivemq.extension.sdk.api.annotations.NotNull;

import java.util.Objects;

/**
 * The cluster view as the membership sees it: one Entry per node, with the node's membership state.
 */
public final class ClusterView {

    private ClusterView() {
    }

    /**
     * One node of the view and its membership state (codec.ClusterViewSerializer on the wire).
     */
    public static class Entry {

        private final @NotNull String nodeId;
        private final @NotNull Membership2.State state;

        public Entry(final @NotNull String nodeId, final @NotNull Membership2.State state) {
            this.nodeId = nodeId;
            this.state = state;
        }

        public @NotNull String getNodeId() {
            return nodeId;
        }

        public @NotNull Membership2.State getState() {
            return state;
        }

        @Override
        public boolean equals(final Object o) {
            if (this == o) {
                return true;
            }
            if (!(o instanceof Entry)) {
                return false;
            }
            final Entry entry = (Entry) o;
            return nodeId.equals(entry.nodeId) && state == entry.state;
        }

        @Override
        public int hashCode() {
            return Objects.hash(nodeId, state);
        }

        @Override
        public String toString() {
            return nodeId + "=" + state;
        }
    }
}
