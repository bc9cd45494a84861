/*
 * Kryo serializer for BackupFileContent that stores the content byte array as a length prefix
 * followed by the raw bytes. The read path reads the length first and then exactly that many
 * bytes, so both methods must keep the same layout. The overridden read and write only cast and
 * forward.
 */
package app.serializers;

import com.esotericsoftware.kryo.Kryo;
import com.esotericsoftware.kryo.Serializer;
import com.esotericsoftware.kryo.io.Input;
import com.esotericsoftware.kryo.io.Output;
import com.hivemq.extension.sdk.api.annotations.NotNull;

import app.backup3.BackupFileContent;

public class BytesHolderSerializer extends Serializer {

    public void writeBytesHolder(@NotNull final Kryo kryo, @NotNull final Output output, @NotNull final BackupFileContent object) {
        // The prefix tells readBytesHolder how many bytes belong to this object; an empty array
        // writes just 0 and no payload.
        output.writeInt(object.getContent().length);
        output.writeBytes(object.getContent());
    }

    @NotNull
    public BackupFileContent readBytesHolder(@NotNull final Kryo kryo, @NotNull final Input input, @NotNull final Class<BackupFileContent> type) {
        final int sizeOfByteArray = input.readInt();
        // readBytes consumes exactly the prefixed count, leaving the input positioned at whatever
        // follows.
        final byte[] content = input.readBytes(sizeOfByteArray);
        return new BackupFileContent(content);
    }

    @Override
    @NotNull
    public Object read(@NotNull final Kryo kryo, @NotNull final Input input, @NotNull final Class type) {
        return readBytesHolder(kryo, input, type);
    }

    @Override
    public void write(@NotNull final Kryo kryo, @NotNull final Output output, @NotNull final Object object) {
        writeBytesHolder(kryo, output, (BackupFileContent) object);
    }
}
