package cluster4;

import com.hivemq.extension.sdk.api.annotations.NotNull;

import javax.inject.Singleton;

/**
 * Checks whether node state changes are valid
 */
@Singleton
public class ClusterTransitionChecker {

    /**
     * Checks whether a transition from one {@link ClusterNodeState} to another {@link ClusterNodeState} is valid.
     *
     * @param current   current state of the node
     * @param newState  desired state of the node
     * @return {@code true} if this transition is valid, {@code false} otherwise
     */
    public boolean isTransitionValid(@NotNull final ClusterNodeState current, @NotNull final ClusterNodeState newState) {
        // The switch selects the target state; each helper receives the current state. For
        // example, JOINING to RUNNING passes and RUNNING to NOT_JOINED fails.
        switch (newState) {

            case NOT_JOINED:
                return isIdle(current);
            case JOINING:
                return isJoinable(current);
            case RUNNING:
                return isRunnable(current);
            case MERGE_MINORITY:
                // MERGE_MINORITY may be entered from any state, and the default branch lets every
                // other target through unchecked.
                return true;
            case MERGING:
                return isMergeable(current);
            default:
                return true;

        }
    }

    /**
     * Merging is allowed from any state except NOT_JOINED, JOINING, RUNNING and UNKNOWN.
     */
    private boolean isMergeable(@NotNull final ClusterNodeState newState) {
        switch (newState) {
            case NOT_JOINED:
            case JOINING:
            case RUNNING:
            case UNKNOWN:
                return false;
            default:
                return true;
        }
    }

    /**
     * RUNNING may not be entered from NOT_JOINED, MERGE_MINORITY or UNKNOWN. Every other current
     * state is allowed, including RUNNING itself.
     */
    private boolean isRunnable(@NotNull final ClusterNodeState newState) {
        switch (newState) {
            case NOT_JOINED:
            case MERGE_MINORITY:
            case UNKNOWN:
                return false;
            default:
                return true;
        }
    }

    /**
     * JOINING is rejected from RUNNING, MERGE_MINORITY, MERGING and UNKNOWN. Any other current
     * state passes.
     */
    private boolean isJoinable(@NotNull final ClusterNodeState newState) {
        switch (newState) {

            case RUNNING:
            case MERGE_MINORITY:
            case MERGING:
            case UNKNOWN:
                return false;
            default:
                return true;
        }
    }

    /**
     * NOT_JOINED is reachable from any state except JOINING, RUNNING, MERGE_MINORITY and MERGING.
     */
    private boolean isIdle(@NotNull final ClusterNodeState newState) {
        switch (newState) {
            case JOINING:
            case RUNNING:
            case MERGE_MINORITY:
            case MERGING:
                return false;
            default:
                return true;
        }
    }
}
