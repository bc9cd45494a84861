/*
 * Composable true/false tests over a map from string keys to ClusterNodeState values. Leaf tests
 * come from allOf and noneOf; and and or wrap two conditions, evaluate the left one first and skip
 * the right one once the outcome is settled.
 */
package cluster4;

import com.google.common.base.Preconditions;
import com.hivemq.extension.sdk.api.annotations.NotNull;

import java.util.Map;

abstract public class Condition {
    public abstract boolean matches(Map<String, ClusterNodeState> nodeStates);
    public static Condition allOf(ClusterNodeState state){
        return new AllOfCondition(state);
    }
    public static Condition noneOf(ClusterNodeState state){
        return new NoneOfCondition(state);
    }
    /**
     * Returns a new condition and leaves this one unchanged; a null argument fails at construction
     * with the checkNotNull message.
     */
    public Condition and(Condition other) {
        return new AndCondition(this, other);
    }
    public Condition or(Condition other) {
        return new OrCondition(this, other);
    }

    static class AndCondition extends Condition {
        private final Condition left;
        private final Condition right;
        public AndCondition(@NotNull Condition left, @NotNull Condition right) {
            Preconditions.checkNotNull(left, "Condition must not be null");
            Preconditions.checkNotNull(right, "Condition must not be null");
            this.left = left;
            this.right = right;
        }
        @Override
        public boolean matches(Map<String, ClusterNodeState> nodeStates) {
            return left.matches(nodeStates) && right.matches(nodeStates);
        }
    }

    static class OrCondition extends Condition {
        private final Condition left;
        private final Condition right;
        public OrCondition(@NotNull Condition left, @NotNull Condition right) {
            Preconditions.checkNotNull(left, "Condition must not be null");
            Preconditions.checkNotNull(right, "Condition must not be null");
            this.left = left;
            this.right = right;
        }
        @Override
        public boolean matches(Map<String, ClusterNodeState> nodeStates) {
            return left.matches(nodeStates) || right.matches(nodeStates);
        }
    }

    static class NoneOfCondition extends Condition {
        private final ClusterNodeState state;
        NoneOfCondition(ClusterNodeState state) {
            this.state = state;
        }
        @Override
        public boolean matches(Map<String, ClusterNodeState> nodeStates) {
            // Returns false on the first value equal to the state; a map with no values matches.
            for (ClusterNodeState nodeState: nodeStates.values()) {
                if (nodeState == state) {
                    return false;
                }
            }
            return true;
        }
    }

    static class AllOfCondition extends Condition {
        private final ClusterNodeState state;
        AllOfCondition(ClusterNodeState state) {
            this.state = state;
        }
        @Override
        public boolean matches(Map<String, ClusterNodeState> nodeStates) {
            // Any differing value fails, and an empty map matches vacuously, so allOf and noneOf
            // of the same state both hold for an empty map.
            for (ClusterNodeState nodeState: nodeStates.values()) {
                if (nodeState != state) {
                    return false;
                }
            }
            return true;
        }
    }
}
