/*
 * Kryo serializer for DataImportStartRequest. The import path is written as one string and read
 * back into a new request. Kryo calls write and read, which cast and delegate to encode and
 * decode.
 */
package serial.values;

import dataexport.DataImportStartRequest;

import com.esotericsoftware.kryo.Kryo;
import com.esotericsoftware.kryo.Serializer;
import com.esotericsoftware.kryo.io.Input;
import com.esotericsoftware.kryo.io.Output;
import com.hivemq.extension.sdk.api.annotations.NotNull;

public class StringValueSerializer extends Serializer {
    @Override
    public @NotNull Object read(final  @NotNull Kryo kryo, final @NotNull  Input input, final @NotNull  Class aClass) {
        return decode(kryo, input, aClass);
    }

    public @NotNull DataImportStartRequest decode(final @NotNull  Kryo kryo, final @NotNull Input input, final @NotNull  Class<DataImportStartRequest> aClass) {
        final String path = input.readString();
        return new DataImportStartRequest(path);
    }

    @Override
    public void write(final @NotNull Kryo kryo, final @NotNull Output output, final @NotNull Object o) {
        encode(kryo, output, (DataImportStartRequest) o);
    }

    public void encode(final @NotNull Kryo kryo, final @NotNull Output output, final @NotNull DataImportStartRequest stringWrapper) {
        // Kryo's writeString accepts null, so a null path is written as null and decode returns a
        // request holding a null path.
        output.writeString(stringWrapper.getImportPath());
    }
}
