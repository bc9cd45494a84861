/*
 * Kryo serializer for ClientPacketIds that writes the client id string, then the packet id set
 * encoded by an ImmutableSetSerializer, and reads them back in that order. The set class requested
 * on read comes from ClassRegistry.getSetClass rather than being named here.
 */
package app.serializers.sets;

import codec.ImmutableSetSerializer;

import com.esotericsoftware.kryo.Kryo;
import com.esotericsoftware.kryo.Serializer;
import com.esotericsoftware.kryo.io.Input;
import com.esotericsoftware.kryo.io.Output;
import com.google.common.collect.ImmutableSet;
import com.hivemq.extension.sdk.api.annotations.NotNull;

import app.flow.ClientPacketIds;
import app.runtime.ClassRegistry;

public class NamedSetEntrySerializer extends Serializer {

    /**
     * The field is static, so every instance of this serializer shares one set serializer for both
     * writing and reading.
     */
    private static final ImmutableSetSerializer elementSerializer = new ImmutableSetSerializer();

    public void writeNamedSetEntry(@NotNull final Kryo kryo, @NotNull final Output output, @NotNull final ClientPacketIds object) {
        output.writeString(object.getClientId());
        kryo.writeObject(output, object.getPacketIds(), elementSerializer);
    }

    @NotNull
    @SuppressWarnings("rawtypes")
    public ClientPacketIds readNamedSetEntry(@NotNull final Kryo kryo, @NotNull final Input input, @NotNull final Class<ClientPacketIds> type) {
        final String clientId = input.readString();
        // readObject needs a target class, which is taken from ClassRegistry. elementSerializer
        // decodes the bytes written above, and the raw set goes to the constructor without element
        // type checks.
        ImmutableSet set = kryo.readObject(input, ClassRegistry.getSetClass(), elementSerializer);
        return new ClientPacketIds(clientId, set);
    }

    @Override
    @NotNull
    public Object read(@NotNull final Kryo kryo, @NotNull final Input input, @NotNull final Class type) {
        return readNamedSetEntry(kryo, input, type);
    }

    @Override
    public void write(@NotNull final Kryo kryo, @NotNull final Output output, @NotNull final Object object) {
        writeNamedSetEntry(kryo, output, (ClientPacketIds) object);
    }
}
