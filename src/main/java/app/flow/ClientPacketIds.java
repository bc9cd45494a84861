/*
 * Pairs a client id with its packet id set as one value, compared and hashed on both fields, so
 * equal pairs collapse into one entry in the ImmutableSet that fetchIncomingMessages builds.
 */
package app.flow;

import com.google.common.collect.ImmutableSet;
import com.hivemq.extension.sdk.api.annotations.NotNull;

import java.util.Objects;

/**
 * The packet identifiers that a client has in flight, as the message flow store keeps and
 * replicates them.
 */
public class ClientPacketIds {

    private final @NotNull String clientId;
    /**
     * Held as a Guava ImmutableSet, so nothing that holds this object can change the ids through
     * it.
     */
    private final @NotNull ImmutableSet<Integer> packetIds;

    public ClientPacketIds(final @NotNull String clientId, final @NotNull ImmutableSet<Integer> packetIds) {
        this.clientId = clientId;
        this.packetIds = packetIds;
    }

    public @NotNull String getClientId() {
        return clientId;
    }

    public @NotNull ImmutableSet<Integer> getPacketIds() {
        return packetIds;
    }

    @Override
    public boolean equals(final Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof ClientPacketIds)) {
            return false;
        }
        final ClientPacketIds that = (ClientPacketIds) o;
        // Needs both the same client id and the same id set; set equality ignores order, so {1, 2}
        // equals {2, 1}.
        return clientId.equals(that.clientId) && packetIds.equals(that.packetIds);
    }

    @Override
    public int hashCode() {
        // Hashes the same two fields that equals compares, which keeps equal objects on equal
        // hashes.
        return Objects.hash(clientId, packetIds);
    }
}
