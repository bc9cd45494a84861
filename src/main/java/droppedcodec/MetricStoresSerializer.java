/*
 * Writes both maps of a MetricStores as a length-prefixed sequence of key and value pairs and
 * reads them back into immutable maps. The values go through kryo.writeObject and readObject,
 * which use the serializers registered for ClientMetrics and GroupMetrics.
 */
package droppedcodec;

import com.esotericsoftware.kryo.Kryo;
import com.esotericsoftware.kryo.Serializer;
import com.esotericsoftware.kryo.io.Input;
import com.esotericsoftware.kryo.io.Output;
import com.google.common.collect.ImmutableMap;
import com.hivemq.extension.sdk.api.annotations.NotNull;
import minetra.ClientMetrics;
import minetra.GroupMetrics;
import minetra.MetricStores;

import java.util.Map;

/**
 * Kryo serializer for MetricStores: the client stores, then the group stores, each as a count and
 * its key/metrics pairs (metrics written through their registered serializers, without class tag).
 */
public class MetricStoresSerializer extends Serializer<MetricStores> {

    @Override
    public void write(@NotNull final Kryo kryo, @NotNull final Output output, @NotNull final MetricStores stores) {
        // The true flag writes the count as a variable-length int, optimized for non-negative
        // values, so small counts take one byte.
        output.writeInt(stores.getClientStores().size(), true);
        for (final Map.Entry<String, ClientMetrics> entry : stores.getClientStores().entrySet()) {
            output.writeString(entry.getKey());
            // No class tag is written, so read must name ClientMetrics; both sides need the same
            // registered serializer.
            kryo.writeObject(output, entry.getValue());
        }
        output.writeInt(stores.getGroupStores().size(), true);
        for (final Map.Entry<String, GroupMetrics> entry : stores.getGroupStores().entrySet()) {
            output.writeString(entry.getKey());
            kryo.writeObject(output, entry.getValue());
        }
    }

    @Override
    public @NotNull MetricStores read(@NotNull final Kryo kryo, @NotNull final Input input, @NotNull final Class<MetricStores> type) {
        final ImmutableMap.Builder<String, ClientMetrics> clients = ImmutableMap.builder();
        // The count read here decides how many key and value pairs follow before the group section
        // starts.
        final int clientCount = input.readInt(true);
        for (int i = 0; i < clientCount; i++) {
            // ImmutableMap keeps the order in which entries arrive. A key repeated in the input
            // makes build throw IllegalArgumentException, and a null key fails at put.
            clients.put(input.readString(), kryo.readObject(input, ClientMetrics.class));
        }
        final ImmutableMap.Builder<String, GroupMetrics> groups = ImmutableMap.builder();
        final int groupCount = input.readInt(true);
        for (int i = 0; i < groupCount; i++) {
            groups.put(input.readString(), kryo.readObject(input, GroupMetrics.class));
        }
        // Clients are read before groups, in the same order write used.
        return new MetricStores(clients.build(), groups.build());
    }
}
