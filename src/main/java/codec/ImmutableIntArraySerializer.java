/*
 * Kryo serializer for Guava ImmutableIntArray that writes a four-byte length followed by every
 * element as a four-byte int, and reads them back in the same order. For example, [7, 9] goes out
 * as the ints 2, 7, 9, which is twelve bytes.
 */
package codec;

import com.esotericsoftware.kryo.Kryo;
import com.esotericsoftware.kryo.KryoException;
import com.esotericsoftware.kryo.Serializer;
import com.esotericsoftware.kryo.io.Input;
import com.esotericsoftware.kryo.io.Output;
import com.google.common.primitives.ImmutableIntArray;
import com.hivemq.extension.sdk.api.annotations.NotNull;

public class ImmutableIntArraySerializer extends Serializer {

    public void writeIntArray(@NotNull final Kryo kryo, @NotNull final Output output, @NotNull final ImmutableIntArray array) {
        output.writeInt(array.length());
        for (int i = 0 ; i < array.length() ; i++) {
            output.writeInt(array.get(i));
        }
    }

    public @NotNull ImmutableIntArray readIntArray(@NotNull final Kryo kryo, @NotNull final Input input, @NotNull final Class<ImmutableIntArray> type) {
        final int length = input.readInt();
        // The writer never produces a negative length, so a negative prefix means the input is
        // corrupt or misaligned, and reading stops with a KryoException.
        if (length < 0) {
            throw new KryoException("Invalid int array length: " + length);
        }
        // An empty array returns the shared empty instance without starting a builder.
        if (length == 0) {
            return ImmutableIntArray.of();
        }
        final ImmutableIntArray.Builder builder = ImmutableIntArray.builder();
        for (int i = 0 ; i < length ; i++) {
            builder.add(input.readInt());
        }
        return builder.build();
    }

    @Override
    public @NotNull Object read(@NotNull final Kryo kryo, @NotNull final Input input, @NotNull final Class type) {
        return readIntArray(kryo, input, type);
    }

    @Override
    public void write(@NotNull final Kryo kryo, @NotNull final Output output, @NotNull final Object o) {
        writeIntArray(kryo, output, (ImmutableIntArray) o);
    }
}
