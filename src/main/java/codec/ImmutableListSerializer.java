/*
 * Kryo serializer for Guava ImmutableList that writes the element count as a four-byte int and
 * then each element with its class tag. Because the class tag travels with each element, lists of
 * mixed types round-trip. Reading rebuilds the list in the same order through a builder.
 */
package codec;

import com.esotericsoftware.kryo.Kryo;
import com.esotericsoftware.kryo.Serializer;
import com.esotericsoftware.kryo.io.Input;
import com.esotericsoftware.kryo.io.Output;
import com.google.common.collect.ImmutableList;
import com.hivemq.extension.sdk.api.annotations.NotNull;

public class ImmutableListSerializer extends Serializer {

    public ImmutableListSerializer() {

    }

    public void writeList(@NotNull final Kryo kryo, @NotNull final Output output, @NotNull final ImmutableList list) {
        output.writeInt(list.size());
        for (final Object obj : list) {
            // Each element carries its own class tag, so readList can decode elements of any
            // registered type.
            kryo.writeClassAndObject(output, obj);
        }
    }

    public @NotNull ImmutableList<?> readList(@NotNull final Kryo kryo, @NotNull final Input input, @NotNull final Class<ImmutableList<?>> type) {
        final int length = input.readInt();
        // There is no negative check here, so a negative count skips the loop below and yields an
        // empty list.
        if (length == 0) {
            return ImmutableList.of();
        }
        final ImmutableList.Builder<Object> builder = ImmutableList.builder();
        for (int i = 0 ; i < length ; i++) {
            // readClassAndObject first reads the class tag that writeList put in front of each
            // element.
            builder.add(kryo.readClassAndObject(input));
        }
        return builder.build();
    }

    @Override
    public @NotNull Object read(@NotNull final Kryo kryo, @NotNull final Input input, @NotNull final Class type) {
        return readList(kryo, input, type);
    }

    @Override
    public void write(@NotNull final Kryo kryo, @NotNull final Output output, @NotNull final Object o) {
        writeList(kryo, output, (ImmutableList) o);
    }
}
