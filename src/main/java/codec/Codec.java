/*
 * Pairs a write and a read operation over Kryo Output and Input, with static helpers that wrap any
 * codec in a one-byte presence marker, and singleton codecs for strings and byte arrays. Composite
 * codecs call these in a fixed order, so a reader must consume fields exactly as the writer
 * produced them.
 */
package codec;

import com.esotericsoftware.kryo.io.Input;
import com.esotericsoftware.kryo.io.Output;
import com.hivemq.extension.sdk.api.annotations.NotNull;
import com.hivemq.extension.sdk.api.annotations.Nullable;

public interface Codec<E> {

    /**
     * Whatever bytes this writes, read2 must consume exactly, since later fields in the same
     * stream are read right after it.
     */
    void write2(@NotNull final E object, @NotNull final Output output);

    @NotNull
    E read2(@NotNull final Input input);

    // A leading byte marks presence: 0 for null, 1 for a value that follows.
    static <T> void writeNullable(@Nullable final T object, @NotNull final Codec<T> codec, @NotNull final Output output) {
        if (object == null) {
            output.writeByte(0);
        } else {
            output.writeByte(1);
            codec.write2(object, output);
        }
    }

    @Nullable
    static <T> T readNullable(@NotNull final Codec<T> codec, @NotNull final Input input) {
        final byte nullability = input.readByte();
        // Any marker other than 0 or 1 means the input is not positioned at a value written by
        // writeNullable, so it fails rather than guess.
        switch (nullability) {
            case 0: return null;
            case 1: return codec.read2(input);
            default:
                throw new IllegalStateException("nullability indicator is not expected to be " + nullability);
        }
    }


    public static class StringCodec implements Codec {

        @NotNull
        public static final StringCodec INSTANCE = new StringCodec();

        private StringCodec() {
        }

        public void writeString(@NotNull final String string, @NotNull Output output) {
            output.writeString(string);
        }

        @NotNull
        public String readString(@NotNull final Input input) {
            return input.readString();
        }

        @NotNull
        @Override
        public Object read2(@NotNull final Input input) {
            return readString(input);
        }

        @Override
        public void write2(@NotNull final Object object, @NotNull final Output output) {
            // The raw Codec type lets any object through; a non-String fails here with
            // ClassCastException.
            writeString((String) object, output);
        }
    }

    public static class ByteArrayCodec implements Codec<byte[]> {

        @NotNull
        public static final ByteArrayCodec INSTANCE = new ByteArrayCodec();

        private ByteArrayCodec() {
        }

        @Override
        public void write2(final byte @NotNull [] bytes, @NotNull final Output output) {
            output.writeVarInt(bytes.length, true);
            output.writeBytes(bytes);
        }

        /**
         * Used by read2; reads the plain length written by write2, not the length-plus-one form of
         * writeNullable, so the two formats cannot be mixed in one stream.
         */
        public byte @NotNull [] readLengthPrefixed(@NotNull final Input input) {
            return input.readBytes(input.readVarInt(true));
        }

        // Length is written as length + 1 so that 0 can stand for null.
        public void writeNullable(final byte @Nullable [] bytes, @NotNull final Output output) {
            if (bytes == null) {
                output.writeVarInt(0, true);
                return;
            }
            output.writeVarInt(bytes.length + 1, true);
            output.writeBytes(bytes);
        }

        public byte @Nullable [] readNullable(@NotNull final Input input) {
            final int length = input.readVarInt(true);
            // For example, a three-byte array was written as 4 and then its bytes, so it reads
            // back 3 bytes; an empty array was written as 1 and reads back as an empty array,
            // distinct from null.
            return length == 0 ? null : input.readBytes(length - 1);
        }

        @Override
        public byte @NotNull [] read2(@NotNull final Input input) {
            return readLengthPrefixed(input);
        }
    }
}
