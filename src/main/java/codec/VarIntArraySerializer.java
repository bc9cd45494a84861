/*
 * Codec for ImmutableIntArray that writes the length as a varint and every element as a fixed
 * four-byte int, and reads them back in that order without needing a Kryo instance. For [7, 9] the
 * length fits in one byte, giving nine bytes instead of the twelve a fixed-width prefix would
 * need.
 */
package codec;

import com.esotericsoftware.kryo.KryoException;
import com.esotericsoftware.kryo.io.Input;
import com.esotericsoftware.kryo.io.Output;
import com.google.common.primitives.ImmutableIntArray;
import com.hivemq.extension.sdk.api.annotations.NotNull;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class VarIntArraySerializer implements Codec {

    @Inject
    public VarIntArraySerializer() {

    }

    public void writeIntArray(@NotNull final ImmutableIntArray array, @NotNull final Output output) {
        // Passing true selects the encoding tuned for non-negative values, and readIntArray must
        // decode with the same flag.
        output.writeVarInt(array.length(), true);
        for (int i = 0 ; i < array.length() ; i++) {
            output.writeInt(array.get(i));
        }
    }

    public @NotNull ImmutableIntArray readIntArray(@NotNull final Input input) {
        final int length = input.readVarInt(true);
        // A five-byte varint from corrupt input can still decode to a negative number, so the
        // length is checked.
        if (length < 0) {
            throw new KryoException("Invalid int array length: " + length);
        }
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
    public @NotNull Object read2(@NotNull final Input input) {
        return readIntArray(input);
    }

    @Override
    public void write2(@NotNull final Object o, @NotNull final Output output) {
        writeIntArray((ImmutableIntArray) o, output);
    }
}
