/*
 * Kryo serializer for EntrySetHolder that writes the number of BackupInformation items, then each
 * item through Kryo, which uses the serializer registered for that class. Reading takes the count,
 * decodes that many items and collects them into an ImmutableSet. The count must always match the
 * number of items written, or the loop reads too few or too many.
 */
package app.serializers;

import com.esotericsoftware.kryo.Kryo;
import com.esotericsoftware.kryo.Serializer;
import com.esotericsoftware.kryo.io.Input;
import com.esotericsoftware.kryo.io.Output;
import com.google.common.collect.ImmutableSet;
import com.hivemq.extension.sdk.api.annotations.NotNull;

import app.backup3.EntrySetHolder;
import backup3.BackupInformation;

public class SetHolderSerializer extends Serializer {

    public void writeSetHolder(@NotNull final Kryo kryo, @NotNull final Output output, @NotNull final EntrySetHolder object) {
        final ImmutableSet<BackupInformation> values = object.getItems();
        output.writeInt(values.size());
        for (BackupInformation backupInformation : values) {
            // writeObject writes no class id, so the reader must name BackupInformation itself, as
            // readSetHolder does.
            kryo.writeObject(output, backupInformation);
        }
    }

    @NotNull
    public EntrySetHolder readSetHolder(@NotNull final Kryo kryo, @NotNull final Input input, @NotNull final Class<EntrySetHolder> type) {
        final int numberOfItems = input.readInt();
        final ImmutableSet.Builder<BackupInformation> builder = new ImmutableSet.Builder<>();
        for (int i = 0; i < numberOfItems; i++) {
            final BackupInformation backupInformation = kryo.readObject(input, BackupInformation.class);
            // ImmutableSet.Builder ignores an item equal to one already added, so the rebuilt set
            // can be smaller than numberOfItems if the stream holds duplicates.
            builder.add(backupInformation);
        }
        return new EntrySetHolder(builder.build());
    }

    @Override
    @NotNull
    public Object read(@NotNull final Kryo kryo, @NotNull final Input input, @NotNull final Class type) {
        return readSetHolder(kryo, input, type);
    }

    @Override
    public void write(@NotNull final Kryo kryo, @NotNull final Output output, @NotNull final Object object) {
        writeSetHolder(kryo, output, (EntrySetHolder) object);
    }
}
