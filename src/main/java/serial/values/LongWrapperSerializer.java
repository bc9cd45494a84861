/*
 * Kryo serializer for DataExportTriggerRequest. Its export id is written as a single long and read
 * back the same way. Kryo reaches encode and decode through write and read, which only cast and
 * delegate.
 */
package serial.values;

import dataexport.DataExportTriggerRequest;

import com.esotericsoftware.kryo.Kryo;
import com.esotericsoftware.kryo.Serializer;
import com.esotericsoftware.kryo.io.Input;
import com.esotericsoftware.kryo.io.Output;
import com.hivemq.extension.sdk.api.annotations.NotNull;

public class LongWrapperSerializer extends Serializer {
    @Override
    public @NotNull Object read(final  @NotNull Kryo kryo, final @NotNull  Input input, final @NotNull  Class aClass) {
        return decode(kryo, input, aClass);
    }

    public @NotNull DataExportTriggerRequest decode(final @NotNull  Kryo kryo, final @NotNull Input input, final @NotNull  Class<DataExportTriggerRequest> aClass) {
        long id = input.readLong();
        return new DataExportTriggerRequest(id);
    }

    @Override
    public void write(final @NotNull Kryo kryo, final @NotNull Output output, final @NotNull Object o) {
        encode(kryo, output, (DataExportTriggerRequest) o);
    }

    public void encode(final @NotNull Kryo kryo, final @NotNull Output output, final @NotNull DataExportTriggerRequest longWrapper) {
        // The export id is the only value stored, so the encoded request is always the fixed size
        // of one long.
        output.writeLong(longWrapper.getExportId());
    }
}
