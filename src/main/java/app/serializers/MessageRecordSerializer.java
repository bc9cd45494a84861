/*
 * Kryo serializer for BackupInformation that writes timestamp, id, state code, failure reason,
 * compressed size, file name, responsible node and a trailing length field, and reads them back in
 * the same order. The typed methods fix the layout; the overridden read and write cast and
 * delegate.
 */
package app.serializers;

import com.esotericsoftware.kryo.Kryo;
import com.esotericsoftware.kryo.Serializer;
import com.esotericsoftware.kryo.io.Input;
import com.esotericsoftware.kryo.io.Output;
import com.hivemq.extension.sdk.api.annotations.NotNull;

import backup3.BackupInformation;

public class MessageRecordSerializer extends Serializer {

    public void writeMessageRecord(@NotNull final Kryo kryo, @NotNull final Output output, @NotNull final BackupInformation record) {
        output.writeLong(record.getTimestamp());
        output.writeString(record.getId());
        output.writeInt(record.getState().getCode());
        output.writeString(record.getFailedReason());
        // A null compressed size is stored as -1 because writeLong cannot hold null. For example,
        // null writes -1 and a size of 2048 writes 2048.
        output.writeLong(record.getCompressedSize() != null ? record.getCompressedSize() : -1);
        output.writeString(record.getFileName());
        output.writeString(record.getResponsibleNode());
        // A length of zero is always written here, so records written by this method carry no
        // bytes after it.
        output.writeInt(0);
    }

    @NotNull
    public BackupInformation readMessageRecord(@NotNull final Kryo kryo, @NotNull final Input input, @NotNull final Class<BackupInformation> type) {
        final long timestamp = input.readLong();
        final String id = input.readString();
        final BackupInformation.BackupState state = BackupInformation.BackupState.fromCode(input.readInt());
        final String failedReason = input.readString();
        Long compressedSizeTmp = input.readLong();
        // Any negative value is mapped back to null, matching the -1 written for a missing size; 0
        // stays 0.
        compressedSizeTmp = compressedSizeTmp < 0 ? null : compressedSizeTmp;
        final String fileName = input.readString();
        final String responsibleNode = input.readString();
        // The trailing int is a byte count. When it is positive, that many bytes are read and
        // discarded so the stream stays aligned for whatever follows; 0 or a negative count reads
        // nothing.
        final int lengthOfHash = input.readInt();
        if (lengthOfHash > 0) {
            input.readBytes(lengthOfHash);
        }
        return new BackupInformation(id, timestamp, state, failedReason, compressedSizeTmp, fileName, responsibleNode);
    }

    @Override
    @NotNull
    public Object read(@NotNull final Kryo kryo, @NotNull final Input input, @NotNull final Class type) {
        return readMessageRecord(kryo, input, type);
    }

    @Override
    public void write(@NotNull final Kryo kryo, @NotNull final Output output, @NotNull final Object object) {
        writeMessageRecord(kryo, output, (BackupInformation) object);
    }
}
