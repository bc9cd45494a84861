/*
 * Kryo serializer for Guava ImmutableIntArray: writes a fixed four-byte count, then each element
 * as a class-tagged boxed Integer, and reads the same layout back into a new array.
 */
package codec;

import com.esotericsoftware.kryo.Kryo;
import com.esotericsoftware.kryo.Serializer;
import com.esotericsoftware.kryo.io.Input;
import com.esotericsoftware.kryo.io.Output;
import com.google.common.primitives.ImmutableIntArray;
import com.hivemq.extension.sdk.api.annotations.NotNull;

public class ImmutableIntArraySerializer2 extends Serializer {

    public void writeArray(@NotNull final Kryo kryo, @NotNull final Output output, @NotNull final ImmutableIntArray array) {
        output.writeInt(array.length());
        for (int i = 0; i < array.length(); i++) {
            final var val = array.get(i);
            // Each element goes through writeClassAndObject, so it carries Kryo's class tag and
            // readArray must use readClassAndObject to match.
            kryo.writeClassAndObject(output, val);
        }
    }

    @NotNull
    public ImmutableIntArray readArray(@NotNull final Kryo kryo, @NotNull final Input input, @NotNull final Class type) {
        final var size = input.readInt();
        // A zero count returns the empty array without building one.
        if (size == 0) {
            return ImmutableIntArray.of();
        }
        final var builder = ImmutableIntArray.builder(size);
        for (int i = 0; i < size; i++) {
            // The cast unboxes the decoded Integer; a stream holding another type here throws
            // ClassCastException.
            final int val = (int) kryo.readClassAndObject(input);
            builder.add(val);
        }
        return builder.build();
    }

    @NotNull
    @Override
    public Object read(@NotNull final Kryo kryo, @NotNull final Input input, @NotNull final Class type) {
        return this.readArray(kryo, input, type);
    }

    @Override
    public void write(@NotNull final Kryo kryo, @NotNull final Output output, @NotNull final Object o) {
        this.writeArray(kryo, output, (ImmutableIntArray) o);
    }
}
