/*
 * Kryo serializer for DataExportDeleteRequest. The request travels as just its export id, written
 * as one long. decode reads that long and wraps it in a new request, and write and read only cast
 * and delegate.
 */
package serial.values;

import dataexport.DataExportDeleteRequest;

import com.esotericsoftware.kryo.Kryo;
import com.esotericsoftware.kryo.Serializer;
import com.esotericsoftware.kryo.io.Input;
import com.esotericsoftware.kryo.io.Output;
import com.hivemq.extension.sdk.api.annotations.NotNull;

public class LongValueSerializer extends Serializer {
    @Override
    public @NotNull Object read(final  @NotNull Kryo kryo, final @NotNull  Input input, final @NotNull  Class aClass) {
        return decode(kryo, input, aClass);
    }

    public @NotNull DataExportDeleteRequest decode(final @NotNull  Kryo kryo, final @NotNull Input input, final @NotNull  Class<DataExportDeleteRequest> aClass) {
        long id = input.readLong();
        return new DataExportDeleteRequest(id);
    }

    @Override
    public void write(final @NotNull Kryo kryo, final @NotNull Output output, final @NotNull Object o) {
        encode(kryo, output, (DataExportDeleteRequest) o);
    }

    public void encode(final @NotNull Kryo kryo, final @NotNull Output output, final @NotNull DataExportDeleteRequest longWrapper) {
        // The export id is the entire wire form, so any field added to the request would need
        // matching writes here and reads in decode.
        output.writeLong(longWrapper.getExportId());
    }
}
