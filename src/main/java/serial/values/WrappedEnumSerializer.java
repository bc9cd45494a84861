/*
 * Kryo serializer for DataImportHolder. It stores the held ImportStatus as its int code and
 * rebuilds it through ImportStatus.fromCode. It uses the same single-int layout as the
 * import-finished request.
 */
package serial.values;

import dataexport.DataImportHolder;

import com.esotericsoftware.kryo.Kryo;
import com.esotericsoftware.kryo.Serializer;
import com.esotericsoftware.kryo.io.Input;
import com.esotericsoftware.kryo.io.Output;
import com.hivemq.extension.sdk.api.annotations.NotNull;

import app.backup4.ImportStatus;

public class WrappedEnumSerializer extends Serializer {
    @Override
    public @NotNull Object read(final  @NotNull Kryo kryo, final @NotNull  Input input, final @NotNull  Class aClass) {
        return decode(kryo, input, aClass);
    }

    public @NotNull DataImportHolder decode(final @NotNull  Kryo kryo, final @NotNull Input input, final @NotNull  Class<DataImportHolder> aClass) {
        final int action = input.readInt();
        // The status is looked up from its code, so the bytes depend on the codes, not on the
        // enum's declaration order.
        final ImportStatus importResultAction = ImportStatus.fromCode(action);
        return new DataImportHolder(importResultAction);
    }

    @Override
    public void write(final @NotNull Kryo kryo, final @NotNull Output output, final @NotNull Object o) {
        encode(kryo, output, (DataImportHolder) o);
    }

    public void encode(final @NotNull Kryo kryo, final @NotNull Output output, final @NotNull DataImportHolder data) {
        // getDataImport must be non-null, because its code is read directly to form the whole wire
        // value.
        output.writeInt(data.getDataImport().getCode());
    }
}
