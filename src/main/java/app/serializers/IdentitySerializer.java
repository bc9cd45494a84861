/*
 * Kryo read and write pair for BackupEntry that stores two longs followed by two strings. The
 * typed methods hold the layout, and the overridden read and write cast and delegate. Reading must
 * follow the same sequence, because the stream carries no field tags and any reordering would
 * shift every later value.
 */
package app.serializers;

import com.esotericsoftware.kryo.Kryo;
import com.esotericsoftware.kryo.Serializer;
import com.esotericsoftware.kryo.io.Input;
import com.esotericsoftware.kryo.io.Output;
import com.hivemq.extension.sdk.api.annotations.NotNull;

import backup3.BackupEntry;

/**
 * Writes a BackupEntry as timestamp, size, responsible node, file name, in that fixed order.
 */
public class IdentitySerializer extends Serializer {

    public void writeIdentity(@NotNull final Kryo kryo, @NotNull final Output output, @NotNull final BackupEntry object) {
        output.writeLong(object.getTimestamp());
        output.writeLong(object.getSize());
        output.writeString(object.getResponsibleNode());
        output.writeString(object.getFileName());
    }

    @NotNull
    public BackupEntry readIdentity(@NotNull final Kryo kryo, @NotNull final Input input, @NotNull final Class<BackupEntry> type) {
        // The four reads mirror writeIdentity one for one, so the locals hold, in order, the
        // timestamp, size, responsible node and file name. They are passed to the constructor by
        // position in that same order.
        final long id = input.readLong();
        final long size = input.readLong();
        final String name = input.readString();
        final String path = input.readString();

        return new BackupEntry(id,
                size,
                name,
                path);
    }

    @Override
    @NotNull
    public Object read(@NotNull final Kryo kryo, @NotNull final Input input, @NotNull final Class type) {
        return readIdentity(kryo, input, type);
    }

    @Override
    public void write(@NotNull final Kryo kryo, @NotNull final Output output, @NotNull final Object object) {
        writeIdentity(kryo, output, (BackupEntry) object);
    }
}
