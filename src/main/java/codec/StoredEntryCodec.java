/*
 * Encodes a RetainedEntry as the topic string, the presence-marked message through the header
 * codec, the timestamp as a fixed eight-byte long, the properties through the property codec, then
 * a length-prefixed trailing block. readEntry consumes the same fields in the same order, and the
 * raw Codec methods only cast to and from RetainedEntry.
 */
package codec;

import codec2.TelmeLinSerializer;

import message.RetainedMessage;

import client.ClientRef;

import retained3.RetainedEntry;

import com.esotericsoftware.kryo.io.Input;
import com.esotericsoftware.kryo.io.Output;
import com.hivemq.extension.sdk.api.annotations.NotNull;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class StoredEntryCodec implements Codec {

    @NotNull
    private final TelmeLinSerializer headerCodec;

    @NotNull
    private final PropertyCodecs propertyCodec;

    @Inject
    public StoredEntryCodec(@NotNull final TelmeLinSerializer headerCodec, @NotNull final PropertyCodecs propertyCodec) {
        this.headerCodec = headerCodec;
        this.propertyCodec = propertyCodec;
    }

    public void writeEntry(@NotNull final RetainedEntry entry, @NotNull final Output output) {
        output.writeString(entry.getTopic());
        Codec.writeNullable(entry.getMessage(), this.headerCodec, output);
        output.writeLong(entry.getTimestamp());
        propertyCodec.writeProperties(entry.getProperties(), output);
        // Trailing block is always written empty; readers skip it by its length.
        output.writeVarInt(0, true);
    }

    @NotNull
    public RetainedEntry readEntry(@NotNull final Input input) {
        final String topic = input.readString();
        // Matches the one-byte presence marker written by Codec.writeNullable; a 0 marker yields a
        // null message.
        final RetainedMessage message = (RetainedMessage) Codec.readNullable(headerCodec, input);
        final long timestamp = input.readLong();
        final ClientRef properties = propertyCodec.readProperties(input);
        final int extensionsLength = input.readVarInt(true);
        // Skipping by length keeps reading aligned even when the trailing block is not empty; for
        // example, a length of 5 skips five bytes before the next field.
        input.skip(extensionsLength);
        return new RetainedEntry(topic, message, timestamp, properties);
    }

    @NotNull
    @Override
    public Object read2(@NotNull final Input input) {
        return readEntry(input);
    }

    @Override
    public void write2(@NotNull final Object object, @NotNull final Output output) {
        writeEntry((RetainedEntry) object, output);
    }
}
