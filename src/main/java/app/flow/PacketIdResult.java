package app.flow;

import com.google.common.collect.ImmutableSet;
import com.hivemq.extension.sdk.api.annotations.NotNull;

/**
 * The packet identifiers of a client's incoming message flow, as answered to another node.
 */
public class PacketIdResult {

    private final @NotNull ImmutableSet<Integer> packetIds;

    public PacketIdResult(final @NotNull ImmutableSet<Integer> packetIds) {
        this.packetIds = packetIds;
    }

    public @NotNull ImmutableSet<Integer> getPacketIds() {
        return packetIds;
    }
}
