/*
 * Writes a list as a varint count followed by each element through the given codec, in list order,
 * and reads it back into an immutable list with the same codec.
 */
package codec;

import com.esotericsoftware.kryo.io.Input;
import com.esotericsoftware.kryo.io.Output;
import com.google.common.collect.ImmutableList;
import com.hivemq.extension.sdk.api.annotations.NotNull;

import java.util.List;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class ListCodec {

    @Inject
    public ListCodec() {
    }

    public <E> void writeList(@NotNull final List<E> list, @NotNull final Codec<E> codec, @NotNull Output output) {
        output.writeVarInt(list.size(), true);
        list.forEach(e -> codec.write2(e, output));
    }

    @NotNull
    public <E> ImmutableList<E> readList(@NotNull final Codec<E> codec, @NotNull final Input input) {
        final int size = input.readVarInt(true);
        if (size == 0) {
            return ImmutableList.of();
        }
        final ImmutableList.Builder<E> builder = ImmutableList.builder();
        for (int i = 0; i < size; i++) {
            // Guava's ImmutableList rejects null, so a codec that returns null here makes the read
            // fail.
            builder.add(codec.read2(input));
        }
        return builder.build();
    }
}
