/*
 * Encodes a PersistedClients as an int count followed by each PersistedClient in the layout of
 * ClientEntitySerializer, and rebuilds an ImmutableSet from the same sequence. The stream holds no
 * end marker, so the read loop must consume exactly the written count.
 */
package app.serialization.catalog;

import com.esotericsoftware.kryo.Kryo;
import com.esotericsoftware.kryo.Serializer;
import com.esotericsoftware.kryo.io.Input;
import com.esotericsoftware.kryo.io.Output;
import com.google.common.collect.ImmutableSet;
import com.hivemq.extension.sdk.api.annotations.NotNull;

import clients.PersistedClient;
import clients.PersistedClients;

public class ClientEntitySetSerializer extends Serializer {

    /**
     * Static instance shared by every ClientEntitySetSerializer; ClientEntitySerializer declares
     * no fields, so no state passes between calls.
     */
    private static final ClientEntitySerializer entrySerializer = new ClientEntitySerializer();

    public void writeEntitySet(@NotNull Kryo kryo, @NotNull Output output, @NotNull PersistedClients object) {
        final ImmutableSet<PersistedClient> topicEntities = object.getClients();
        output.writeInt(topicEntities.size());
        for (PersistedClient e : topicEntities) {
            entrySerializer.writeClientEntity(kryo, output, e);
        }
    }

    @SuppressWarnings("unchecked")
    @NotNull
    public PersistedClients readEntitySet(@NotNull Kryo kryo, @NotNull Input input, @NotNull Class<PersistedClients> type) {
        // A zero or negative count leaves the loop unrun and yields an empty set.
        final int len = input.readInt();
        final ImmutableSet.Builder<PersistedClient> setBuilder = ImmutableSet.builder();
        for (int i = 0; i < len; i++) {
            final PersistedClient clientEntity = entrySerializer.readClientEntity(kryo, input, PersistedClient.class);
            // ImmutableSet.Builder drops an element equal to one already added, so the result can
            // hold fewer than len entries.
            setBuilder.add(clientEntity);
        }
        return new PersistedClients(setBuilder.build());
    }

    @Override
    @NotNull
    public Object read(@NotNull Kryo kryo, @NotNull Input input, @NotNull Class aClass) {
        return readEntitySet(kryo, input, aClass);
    }

    @Override
    public void write(@NotNull Kryo kryo, @NotNull Output output, @NotNull Object o) {
        writeEntitySet(kryo, output, (PersistedClients) o);
    }
}
