package membership;

import com.hivemq.extension.sdk.api.annotations.NotNull;

/**
 * The membership of a node in the cluster view.
 */
public final class Membership2 {

    private Membership2() {
    }

    /**
     * The membership state of a node. Its value travels on the wire (codec.EnumSerializer) and
     * equals the code of the matching cluster4.ClusterNodeState.
     */
    public enum State {
        UNKNOWN(0),
        NOT_JOINED(1),
        JOINING(2),
        RUNNING(3),
        MERGING(4),
        MERGE_MINORITY(5),
        SHUTTING_DOWN(6),
        DEAD(7);

        private final int value;

        State(final int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }

        public static @NotNull State fromValue(final int value) {
            for (final State state : values()) {
                if (state.value == value) {
                    return state;
                }
            }
            throw new IllegalArgumentException("Unknown membership state " + value);
        }
    }
}
