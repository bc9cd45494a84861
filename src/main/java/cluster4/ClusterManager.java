/*
 * Tracks each node's state in one map guarded by synchronizing on the map itself, and tells
 * registered callbacks about changes. Writers change the map under the lock and notify every
 * callback only after leaving it, so callbacks never run while the lock is held. Many of the
 * public methods are plain aliases that only delegate. Removing a node changes the map without any
 * notification.
 */
package cluster4;

import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;
import com.google.inject.Singleton;
import com.hivemq.extension.sdk.api.annotations.NotNull;
import com.hivemq.extension.sdk.api.annotations.Nullable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The states of the cluster's nodes as this node knows them. Every change is passed to the
 * registered {@link StateCallback}s, outside the lock.
 */
@Singleton
public class ClusterManager {

    private static final @NotNull Logger log = LoggerFactory.getLogger(ClusterManager.class);

    private final @NotNull Map<String, ClusterNodeState> states = new HashMap<>();
    /**
     * Copy-on-write, so listeners can be added or removed while a notification is running without
     * a ConcurrentModificationException.
     */
    private final @NotNull List<StateCallback> listeners = new CopyOnWriteArrayList<>();

    public @Nullable ClusterNodeState getNodeState(final @NotNull String nodeId) {
        synchronized (states) {
            return states.get(nodeId);
        }
    }

    public @Nullable ClusterNodeState getState(final @NotNull String nodeId) {
        return getNodeState(nodeId);
    }

    public @Nullable ClusterNodeState get(final @NotNull String nodeId) {
        return getNodeState(nodeId);
    }

    public void setNodeState(final @NotNull String nodeId, final @NotNull ClusterNodeState state) {
        synchronized (states) {
            states.put(nodeId, state);
        }
        // Because notifying happens outside the lock, two concurrent setters may notify in a
        // different order from the one in which their states were stored.
        notifyListeners(nodeId, state);
    }

    public void setState(final @NotNull String nodeId, final @NotNull ClusterNodeState state) {
        setNodeState(nodeId, state);
    }

    /**
     * Sets the state only if the condition matches the states of all nodes; the condition is
     * evaluated under the same lock as the change.
     *
     * @return whether the state was set
     */
    public boolean setNodeStateIf(final @NotNull String nodeId, final @NotNull ClusterNodeState state, final @NotNull Condition condition) {
        synchronized (states) {
            // The condition sees a copy, so it cannot change the stored states; if it returns
            // false, nothing is stored and no listener is called.
            if (!condition.matches(new HashMap<>(states))) {
                return false;
            }
            states.put(nodeId, state);
        }
        notifyListeners(nodeId, state);
        return true;
    }

    public boolean setStateIf(final @NotNull String nodeId, final @NotNull ClusterNodeState state, final @NotNull Condition condition) {
        return setNodeStateIf(nodeId, state, condition);
    }

    public boolean setState(final @NotNull String nodeId, final @NotNull ClusterNodeState state, final @NotNull Condition condition) {
        return setNodeStateIf(nodeId, state, condition);
    }

    public void removeNode(final @NotNull String nodeId) {
        synchronized (states) {
            // No listener hears of a removal; getNodeState returns null for the node afterwards.
            states.remove(nodeId);
        }
    }

    public @NotNull Set<String> getNodesInStates(final @NotNull ClusterNodeState... wanted) {
        // If no states are asked for, the result is empty.
        final List<ClusterNodeState> wantedStates = Arrays.asList(wanted);
        final ImmutableSet.Builder<String> nodes = ImmutableSet.builder();
        synchronized (states) {
            for (final Map.Entry<String, ClusterNodeState> entry : states.entrySet()) {
                if (wantedStates.contains(entry.getValue())) {
                    nodes.add(entry.getKey());
                }
            }
        }
        return nodes.build();
    }

    public @NotNull Set<String> getNodesWithStates(final @NotNull ClusterNodeState... wanted) {
        return getNodesInStates(wanted);
    }

    public @NotNull Map<String, ClusterNodeState> getNodeStates() {
        synchronized (states) {
            // An immutable snapshot, so later changes do not show in it.
            return ImmutableMap.copyOf(states);
        }
    }

    public @NotNull Map<String, ClusterNodeState> getAllStates() {
        // A mutable copy that the caller may change freely.
        return new HashMap<>(getNodeStates());
    }

    public void addListener(final @NotNull StateCallback listener) {
        listeners.add(listener);
    }

    public void addStateListener(final @NotNull StateCallback listener) {
        addListener(listener);
    }

    public void removeListener(final @Nullable StateCallback listener) {
        listeners.remove(listener);
    }

    /**
     * The callback is called each time a node enters the given state.
     */
    public void registerStateCallback(final @NotNull ClusterNodeState state, final @NotNull StateCallback callback) {
        // The wrapping lambda is not returned, so a callback registered this way cannot be removed
        // with removeListener.
        addListener((nodeState, nodeId) -> {
            if (nodeState == state) {
                callback.callback(nodeState, nodeId);
            }
        });
    }

    private void notifyListeners(final @NotNull String nodeId, final @NotNull ClusterNodeState state) {
        // A RuntimeException from one listener is logged and the remaining listeners are still
        // called; an Error is not caught and stops the loop.
        for (final StateCallback listener : new ArrayList<>(listeners)) {
            try {
                listener.callback(state, nodeId);
            } catch (final RuntimeException e) {
                log.error("State listener failed for node {} in state {}", nodeId, state, e);
            }
        }
    }
}
