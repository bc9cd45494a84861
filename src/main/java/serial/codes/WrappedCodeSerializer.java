/*
 * Encodes a DataImportFinishedRequest as a single int, the code of its ImportStatus. decode maps
 * that int back through ImportStatus.fromCode. Kryo enters through read and write, which just
 * delegate.
 */
package serial.codes;

import dataexport.DataImportFinishedRequest;

import com.esotericsoftware.kryo.Kryo;
import com.esotericsoftware.kryo.Serializer;
import com.esotericsoftware.kryo.io.Input;
import com.esotericsoftware.kryo.io.Output;
import com.hivemq.extension.sdk.api.annotations.NotNull;

import app.backup4.ImportStatus;

public class WrappedCodeSerializer extends Serializer {
    @Override
    public @NotNull Object read(final  @NotNull Kryo kryo, final @NotNull  Input input, final @NotNull  Class aClass) {
        return decode(kryo, input, aClass);
    }

    public @NotNull DataImportFinishedRequest decode(final @NotNull  Kryo kryo, final @NotNull Input input, final @NotNull  Class<DataImportFinishedRequest> aClass) {
        final int action = input.readInt();
        // The status travels by its code, not by ordinal or name, so the round trip depends on
        // getCode and fromCode agreeing for each constant.
        final ImportStatus importResultAction = ImportStatus.fromCode(action);
        return new DataImportFinishedRequest(importResultAction);
    }

    @Override
    public void write(final @NotNull Kryo kryo, final @NotNull Output output, final @NotNull Object o) {
        encode(kryo, output, (DataImportFinishedRequest) o);
    }

    public void encode(final @NotNull Kryo kryo, final @NotNull Output output, final @NotNull DataImportFinishedRequest data) {
        // Writes only the status code. The request carries no other state on the wire.
        output.writeInt(data.getImportResult().getCode());
    }
}
