/*
 * Kryo serializer for PacketIdResult whose only content is its packet id set, encoded by an
 * ImmutableSetSerializer, so the holder adds no bytes of its own. Reading asks ClassRegistry for
 * the set class, decodes the set with the same serializer and wraps it in a new PacketIdResult.
 */
package app.serializers.sets;

import codec.ImmutableSetSerializer;

import com.esotericsoftware.kryo.Kryo;
import com.esotericsoftware.kryo.Serializer;
import com.esotericsoftware.kryo.io.Input;
import com.esotericsoftware.kryo.io.Output;
import com.google.common.collect.ImmutableSet;
import com.hivemq.extension.sdk.api.annotations.NotNull;

import app.flow.PacketIdResult;
import app.runtime.ClassRegistry;

public class NamedSetSerializer extends Serializer {

    /**
     * The field is static and shared by all instances. The same object writes and reads, which
     * keeps both directions on one encoding.
     */
    private static final ImmutableSetSerializer elementSerializer = new ImmutableSetSerializer();

    public void writeNamedSet(@NotNull final Kryo kryo, @NotNull final Output output, @NotNull final PacketIdResult object) {
        kryo.writeObject(output, object.getPacketIds(), elementSerializer);
    }

    @SuppressWarnings("rawtypes")
    @NotNull
    public PacketIdResult readNamedSet(@NotNull final Kryo kryo, @NotNull final Input input, @NotNull final Class<PacketIdResult> type) {
        // The decoded set is raw, so its element type is not checked before it reaches the
        // PacketIdResult constructor.
        ImmutableSet set = kryo.readObject(input, ClassRegistry.getSetClass(), elementSerializer);
        return new PacketIdResult(set);
    }

    @Override
    @NotNull
    public Object read(@NotNull final Kryo kryo, @NotNull final Input input, @NotNull final Class type) {
        return readNamedSet(kryo, input, type);
    }

    @Override
    public void write(@NotNull final Kryo kryo, @NotNull final Output output, @NotNull final Object object) {
        writeNamedSet(kryo, output, (PacketIdResult) object);
    }
}
