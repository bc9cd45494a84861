/*
 * Keeps each client's packet id set in a concurrent map on this node and stores only non-empty
 * sets, so to readers a missing key and an empty set mean the same.
 */
package app.flow;

import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;
import com.hivemq.extension.sdk.api.annotations.NotNull;

import javax.inject.Singleton;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The message flow of the clients, kept in memory.
 */
@Singleton
public class FlowStoreImpl implements FlowStore {

    /**
     * ConcurrentHashMap lets tasks for different clients and the copies made by getAll run at the
     * same time; it accepts no null keys or values.
     */
    private final @NotNull Map<String, ImmutableSet<Integer>> packetIds = new ConcurrentHashMap<>();

    @Override
    public @NotNull ImmutableSet<Integer> get(final @NotNull String clientId) {
        final ImmutableSet<Integer> ids = packetIds.get(clientId);
        // A client with no entry reads as an empty set, never as null.
        return ids == null ? ImmutableSet.of() : ids;
    }

    @Override
    public void put(final @NotNull String clientId, final @NotNull ImmutableSet<Integer> ids) {
        // Empty sets are removed rather than stored, so getAll never lists a client that has no
        // ids.
        if (ids.isEmpty()) {
            packetIds.remove(clientId);
        } else {
            packetIds.put(clientId, ids);
        }
    }

    @Override
    public void remove(final @NotNull String clientId) {
        packetIds.remove(clientId);
    }

    @Override
    public void clear() {
        packetIds.clear();
    }

    @Override
    public @NotNull Map<String, ImmutableSet<Integer>> getAll() {
        // Takes a copy at this moment; later puts and removes do not show in the returned map.
        return ImmutableMap.copyOf(packetIds);
    }
}
