package app.flow;

import cluster4.ResultHolder;
import com.google.common.collect.ImmutableSet;
import com.google.common.util.concurrent.ListenableFuture;
import com.hivemq.extension.sdk.api.annotations.NotNull;

/**
 * The packet identifiers of the incoming QoS 2 publishes each client has sent and not yet
 * released, kept per client and replicated to the other nodes.
 */
public interface AsyncFlowStore {

    @NotNull ListenableFuture<ImmutableSet<Integer>> getPacketIds(@NotNull String clientId);

    @NotNull ListenableFuture<Void> setIds(@NotNull String clientId, @NotNull ImmutableSet<Integer> packetIds);

    @NotNull ListenableFuture<Void> removeClient(@NotNull String clientId);

    @NotNull ListenableFuture<Void> clearAll();

    /**
     * Collects the packet ids of the clients in the holder's bucket, as much as the holder takes,
     * continuing where the last call stopped; the result is put into the holder.
     */
    @NotNull ListenableFuture<Void> fetchIncomingMessages(@NotNull ResultHolder<ImmutableSet<ClientPacketIds>> resultHolder, @NotNull String clientId);
}
