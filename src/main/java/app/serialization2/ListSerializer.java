/*
 * Converts a TelmeLinPutAllRequest to and from Kryo as a list of messages followed by a
 * length-prefixed trailer. The list layout belongs to the injected ListCodec, which writes and
 * reads each element through the injected StoredEntryCodec. Both sides must therefore be built
 * with the same pair of codecs.
 */
package app.serialization2;

import com.esotericsoftware.kryo.Kryo;
import com.esotericsoftware.kryo.Serializer;
import com.esotericsoftware.kryo.io.Input;
import com.esotericsoftware.kryo.io.Output;
import com.google.common.collect.ImmutableList;
import com.hivemq.extension.sdk.api.annotations.NotNull;
import codec.ListCodec;
import codec.StoredEntryCodec;
import telmelin.TelmeLinPutAllRequest;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class ListSerializer extends Serializer<TelmeLinPutAllRequest> {
    private final @NotNull ListCodec listCodec;
    private final @NotNull StoredEntryCodec elementSerializer;

    @Inject
    public ListSerializer(@NotNull ListCodec listCodec, @NotNull StoredEntryCodec elementSerializer) {
        this.listCodec = listCodec;
        this.elementSerializer = elementSerializer;
    }

    public void writeValue(@NotNull Kryo kryo, @NotNull Output output, @NotNull TelmeLinPutAllRequest object) {
        listCodec.writeList(object.getMessages(), elementSerializer, output);
        // A zero count closes the record with one byte and no trailer data.
        output.writeVarInt(0, true);
    }

    public @NotNull TelmeLinPutAllRequest readValue(@NotNull Kryo kryo, @NotNull Input input, @NotNull Class<TelmeLinPutAllRequest> type) {
        ImmutableList list = listCodec.readList(elementSerializer, input);
        // Skipping by the stored count keeps the input aligned on the next record even when a
        // trailer is not empty. A count of 0 skips nothing.
        input.skip(input.readVarInt(true)); // skip length-prefixed trailing data
        return new TelmeLinPutAllRequest(list);
    }

    @Override
    public @NotNull TelmeLinPutAllRequest read(@NotNull Kryo kryo, @NotNull Input input, @NotNull Class<TelmeLinPutAllRequest> type) {
        return readValue(kryo, input, type);
    }

    @Override
    public void write(@NotNull Kryo kryo, @NotNull Output output, @NotNull TelmeLinPutAllRequest object) {
        writeValue(kryo, output, object);
    }
}
