package app.flow;

import com.google.common.collect.ImmutableSet;
import com.hivemq.extension.sdk.api.annotations.NotNull;

import java.util.Map;

/**
 * This node's store of the message flow: for each client, the packet identifiers of its incoming
 * QoS 2 publishes that are not released yet.
 */
public interface FlowStore {

    /**
     * @return the client's packet identifiers, empty when none are stored
     */
    @NotNull ImmutableSet<Integer> get(@NotNull String clientId);

    /**
     * Replaces the client's packet identifiers; an empty set removes the client.
     */
    void put(@NotNull String clientId, @NotNull ImmutableSet<Integer> packetIds);

    void remove(@NotNull String clientId);

    void clear();

    /**
     * @return a copy of every client's packet identifiers
     */
    @NotNull Map<String, ImmutableSet<Integer>> getAll();
}
