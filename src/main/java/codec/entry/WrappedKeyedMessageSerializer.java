/*
 * Encodes a TelmeLinBase as a long, a string and a TelmeLin, and decodes these into a fresh
 * TelmeLinBase wrapped around a new TelmeLinAddRequest.
 */
package codec.entry;

import telmelin.TelmeLinAddRequest;
import retained2.TelmeLin;
import zalsafen.TelmeLinBase;
import serialization.ConnectionRecordSerializer;

import com.esotericsoftware.kryo.Kryo;
import com.esotericsoftware.kryo.Serializer;
import com.esotericsoftware.kryo.io.Input;
import com.esotericsoftware.kryo.io.Output;
import com.hivemq.extension.sdk.api.annotations.NotNull;

/**
 * Kryo serializer for TelmeLinBase. The wire form is the timestamp, the topic, then the
 * TelmeLin written by a fixed serializer.
 */
public class WrappedKeyedMessageSerializer extends Serializer {
    /**
     * This single ConnectionRecordSerializer is passed explicitly to both writeObject and
     * readObject, so the TelmeLin skips any serializer Kryo has registered for its class. Both
     * sides must use it for the bytes to line up. Being static, it is shared by every instance of
     * this serializer.
     */
    @NotNull
    private static final ConnectionRecordSerializer converter = new ConnectionRecordSerializer();

    public void write(@NotNull Kryo kryo, Output output, Object object) {
        encode(kryo, output, (TelmeLinBase) object);
    }

    @NotNull
    public Object read(@NotNull Kryo kryo, Input input, @NotNull Class aClass) {
        return decode(kryo, input, aClass);
    }

    @NotNull
    public TelmeLinBase decode(@NotNull Kryo kryo, Input input, @NotNull Class<TelmeLinBase> aClass) {
        long ts = input.readLong();
        String key = input.readString();
        TelmeLin value = kryo.readObject(input, TelmeLin.class, converter);

        // TelmeLinAddRequest takes topic, message, timestamp, while the wire order is timestamp,
        // topic, message.
        return new TelmeLinBase(new TelmeLinAddRequest(key, value, ts));
    }

    public void encode( @NotNull Kryo kryo, Output output, TelmeLinBase message) {
        output.writeLong(message.getTimestamp());
        output.writeString(message.getTopic());
        kryo.writeObject(output, message.getMessage(), converter);
    }
}
