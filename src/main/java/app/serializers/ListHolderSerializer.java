/*
 * Kryo serializer for EntryListHolder that hands the holder's ImmutableList of entries to an
 * ImmutableListSerializer and wraps the decoded list in a new holder. The holder adds no bytes of
 * its own, so its wire form is exactly what the list serializer produces.
 */
package app.serializers;

import codec.ImmutableListSerializer;

import com.esotericsoftware.kryo.Kryo;
import com.esotericsoftware.kryo.Serializer;
import com.esotericsoftware.kryo.io.Input;
import com.esotericsoftware.kryo.io.Output;
import com.google.common.collect.ImmutableList;
import com.hivemq.extension.sdk.api.annotations.NotNull;

import app.backup3.EntryListHolder;

@SuppressWarnings("rawtypes")
public class ListHolderSerializer extends Serializer {

    /**
     * One instance serves both directions, so writes and reads use the same list encoding; it is
     * passed explicitly rather than looked up from the Kryo registrations.
     */
    public final ImmutableListSerializer listSerializer = new ImmutableListSerializer();

    public void writeListHolder(@NotNull final Kryo kryo, @NotNull final Output output, @NotNull final EntryListHolder object) {
        final ImmutableList values = object.getEntries();
        kryo.writeObject(output, values, listSerializer);
    }

    @NotNull
    public EntryListHolder readListHolder(@NotNull final Kryo kryo, @NotNull final Input input, @NotNull final Class<EntryListHolder> type) {
        // The list is read through the same serializer that wrote it. It is a raw ImmutableList,
        // so element types are not checked before it reaches the holder.
        final ImmutableList immutableList = kryo.readObject(input, ImmutableList.class, listSerializer);
        return new EntryListHolder(immutableList);
    }

    @Override
    @NotNull
    public Object read(@NotNull final Kryo kryo, @NotNull final Input input, @NotNull final Class type) {
        return readListHolder(kryo, input, type);
    }

    @Override
    public void write(@NotNull final Kryo kryo, @NotNull final Output output, @NotNull final Object object) {
        writeListHolder(kryo, output, (EntryListHolder) object);
    }
}
