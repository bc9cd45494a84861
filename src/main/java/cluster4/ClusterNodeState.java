package cluster4;

import com.hivemq.extension.sdk.api.annotations.NotNull;
import com.hivemq.extension.sdk.api.annotations.Nullable;

/**
 * The state of a node in the cluster. The codes travel on the wire.
 */
public enum ClusterNodeState {
    UNKNOWN(0),
    NOT_JOINED(1),
    JOINING(2),
    RUNNING(3),
    MERGING(4),
    MERGE_MINORITY(5),
    SHUTTING_DOWN(6),
    DEAD(7);

    private final int code;

    ClusterNodeState(final int code) {
        this.code = code;
    }

    public int getCode() {
        return code;
    }

    public int getValue() {
        return code;
    }

    public int getNumber() {
        return code;
    }

    public static @NotNull ClusterNodeState fromCode(final int code) {
        for (final ClusterNodeState state : values()) {
            if (state.code == code) {
                return state;
            }
        }
        throw new IllegalArgumentException("Unknown cluster node state " + code);
    }

    public static @NotNull ClusterNodeState fromNumber(final int code) {
        return fromCode(code);
    }

    public static @NotNull ClusterNodeState fromValue(final int code) {
        return fromCode(code);
    }

    /**
     * True if the state equals one of the given ones (a null among them matches a null state).
     */
    public static boolean isOneOf(final @Nullable ClusterNodeState state, final @Nullable ClusterNodeState... states) {
        if (states == null) {
            return state == null;
        }
        for (final ClusterNodeState candidate : states) {
            if (candidate == state) {
                return true;
            }
        }
        return false;
    }
}
