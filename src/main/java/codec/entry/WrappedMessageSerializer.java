/*
 * Encodes a TelmeLinAddRequest44 and rebuilds it around a new TelmeLinAddRequest. write and read
 * only cast and delegate to encode and decode, which must keep the same field sequence.
 */
package codec.entry;

import telmelin.TelmeLinAddRequest;
import message.Metadata;
import zalsafen.TelmeLinAddRequest44;

import com.esotericsoftware.kryo.Kryo;
import com.esotericsoftware.kryo.Serializer;
import com.esotericsoftware.kryo.io.Input;
import com.esotericsoftware.kryo.io.Output;
import com.hivemq.extension.sdk.api.annotations.NotNull;

/**
 * Kryo serializer for TelmeLinAddRequest44. The wire form is the timestamp, the topic
 * string, then the request as Metadata without a class tag.
 */
public class WrappedMessageSerializer extends Serializer {

    public void write(@NotNull Kryo kryo, Output output, Object object) {
        encode(kryo, output, (TelmeLinAddRequest44) object);
    }

    public Object read(@NotNull Kryo kryo, Input input, @NotNull Class aClass) {
        return decode(kryo, input, aClass);
    }

    @NotNull
    public TelmeLinAddRequest44 decode(@NotNull Kryo kryo, Input input, @NotNull Class<TelmeLinAddRequest44> aClass) {
        long ts = input.readLong();
        String key = input.readString();
        // No serializer is passed, so Kryo uses the one registered for Metadata. encode's
        // writeObject resolves the serializer from the object's own class, so both ends line up
        // only when that class is Metadata's registered form.
        Metadata value = kryo.readObject(input, Metadata.class);

        // The inner request takes topic, metadata, timestamp, which is not the order they were
        // read in.
        return new TelmeLinAddRequest44(new TelmeLinAddRequest(key, value, ts));
    }

    public void encode( @NotNull Kryo kryo, Output output, TelmeLinAddRequest44 message) {
        output.writeLong(message.getTimestamp());
        output.writeString(message.getTopic());
        kryo.writeObject(output, message.getRequest());
    }
}
