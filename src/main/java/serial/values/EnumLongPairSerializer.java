/*
 * Kryo serializer for DataExportFinishedRequest. It writes an int code for the BackupErrorMessage,
 * followed by the completion time as a long only when one is set. decode reads the code and checks
 * whether a long can still be read to tell whether the time was written.
 */
package serial.values;

import backup2.BackupErrorMessage;
import dataexport.DataExportFinishedRequest;

import com.esotericsoftware.kryo.Kryo;
import com.esotericsoftware.kryo.Serializer;
import com.esotericsoftware.kryo.io.Input;
import com.esotericsoftware.kryo.io.Output;
import com.hivemq.extension.sdk.api.annotations.NotNull;

public class EnumLongPairSerializer extends Serializer {
    @Override
    public @NotNull Object read(final @NotNull Kryo kryo,
                                final @NotNull Input input,
                                final @NotNull Class aClass) {
        return decode(kryo, input, aClass);
    }

    public @NotNull DataExportFinishedRequest decode(final @NotNull Kryo kryo,
                                                     final @NotNull Input input,
                                                     final @NotNull Class<DataExportFinishedRequest> aClass) {
        final int code = input.readInt();
        final BackupErrorMessage backupErrorMessage = BackupErrorMessage.fromCode(code);
        // completionTime stays null unless enough bytes remain for a long after the code. Example:
        // a code with time 1000 writes an int and then a long, so decode finds a readable long and
        // restores 1000. With no time, only the int is written, and the result keeps null.
        Long completionTime = null;
        if (input.canReadLong()) {
            completionTime = input.readLong();
        }
        return new DataExportFinishedRequest(backupErrorMessage, completionTime);
    }

    @Override
    public void write(final @NotNull Kryo kryo,
                      final @NotNull Output output,
                      final @NotNull Object o) {
        encode(kryo, output, (DataExportFinishedRequest) o);
    }

    public void encode(final @NotNull Kryo kryo,
                       final @NotNull Output output,
                       final @NotNull DataExportFinishedRequest backupStatus) {
        output.writeInt(backupStatus.getSource().getCode());
        // An unset time writes nothing, which is why decode must probe for the long instead of
        // reading it unconditionally.
        if (backupStatus.getCompletionTime() != null) {
            output.writeLong(backupStatus.getCompletionTime());
        }
    }
}
