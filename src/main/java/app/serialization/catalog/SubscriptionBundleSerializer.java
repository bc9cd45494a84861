/*
 * Encodes a ClientSessionMapBatch as its sessions-by-client-id map followed by its client id list,
 * each through a shared static collection serializer, and reads both back in that order into a new
 * batch. writeObject and readObject carry no class tag, so readBundle must name ImmutableMap and
 * ImmutableList and use the same serializer instances to stay aligned with the writer.
 */
package app.serialization.catalog;

import session.request.ClientSessionMapBatch;

import com.esotericsoftware.kryo.Kryo;
import com.esotericsoftware.kryo.Serializer;
import com.esotericsoftware.kryo.io.Input;
import com.esotericsoftware.kryo.io.Output;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.hivemq.extension.sdk.api.annotations.NotNull;

import codec.ImmutableListSerializer;
import codec.ImmutableMapSerializer;

public class SubscriptionBundleSerializer extends Serializer {

    private static final ImmutableMapSerializer mapSerializer = new ImmutableMapSerializer();
    private static final ImmutableListSerializer listSerializer = new ImmutableListSerializer();

    public void writeBundle(@NotNull Kryo kryo, @NotNull Output output, @NotNull ClientSessionMapBatch bundle) {
        kryo.writeObject(output, bundle.getSessionsByClientId(), mapSerializer);
        kryo.writeObject(output, bundle.getClientIds(), listSerializer);
    }

    @SuppressWarnings("unchecked")
    @NotNull
    public ClientSessionMapBatch readBundle(@NotNull Kryo kryo, @NotNull Input input, @NotNull Class<ClientSessionMapBatch> type) {
        // The map comes back raw-typed, so its key and value types are not checked before they
        // reach the ClientSessionMapBatch constructor.
        final ImmutableMap sessions = kryo.readObject(input, ImmutableMap.class, mapSerializer);
        final ImmutableList<String> clientIds = kryo.readObject(input, ImmutableList.class, listSerializer);
        return new ClientSessionMapBatch(sessions, clientIds);
    }

    @Override
    @NotNull
    public Object read(@NotNull Kryo kryo, @NotNull Input input, @NotNull Class aClass) {
        return readBundle(kryo, input, aClass);
    }

    @Override
    public void write(@NotNull Kryo kryo, @NotNull Output output, @NotNull Object o) {
        writeBundle(kryo, output, (ClientSessionMapBatch) o);
    }
}
