/*
 * Kryo serializer for FileChunkRequest. It writes the file name as a string followed by the chunk
 * number as an int, and rebuilds the request from them. write and read cast and delegate to encode
 * and decode.
 */
package serial.values;

import dataexport.FileChunkRequest;

import com.esotericsoftware.kryo.Kryo;
import com.esotericsoftware.kryo.Serializer;
import com.esotericsoftware.kryo.io.Input;
import com.esotericsoftware.kryo.io.Output;
import com.hivemq.extension.sdk.api.annotations.NotNull;

public class StringIntPairSerializer extends Serializer {
    @Override
    public @NotNull Object read(final @NotNull Kryo kryo, final @NotNull Input input, final @NotNull Class aClass) {
        return decode(kryo, input, aClass);
    }

    public @NotNull FileChunkRequest decode(final @NotNull Kryo kryo, final @NotNull Input input, final @NotNull Class<FileChunkRequest> aClass) {
        String path = input.readString();
        // The int must be read after the string, matching encode. Swapping the order would misread
        // the string's bytes as the chunk number.
        int partNumber = input.readInt();
        return new FileChunkRequest(path, partNumber);
    }

    @Override
    public void write(final @NotNull Kryo kryo, final @NotNull Output output, final @NotNull Object o) {
        encode(kryo, output, (FileChunkRequest) o);
    }

    public void encode(final @NotNull Kryo kryo, final @NotNull Output output, final @NotNull FileChunkRequest record) {
        output.writeString(record.getFileName());
        output.writeInt(record.getChunkNumber());
    }
}
