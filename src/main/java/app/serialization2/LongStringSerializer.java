/*
 * The 8-byte timestamp has a fixed size, so readValue can take it before the variable-length topic
 * string. write and read only delegate to writeValue and readValue.
 */
package app.serialization2;

import com.esotericsoftware.kryo.Kryo;
import com.esotericsoftware.kryo.Serializer;
import com.esotericsoftware.kryo.io.Input;
import com.esotericsoftware.kryo.io.Output;
import telmelin.TelmeLinRemoveRequest;

/**
 * Encodes a TelmeLinRemoveRequest as the timestamp first, then the topic. Unlike the add
 * request, the long comes before the string.
 */
public class LongStringSerializer extends Serializer<TelmeLinRemoveRequest> {
    public void writeValue(Kryo kryo, Output output, TelmeLinRemoveRequest object) {
        output.writeLong(object.getTimestamp());
        output.writeString(object.getTopic());
    }

    public TelmeLinRemoveRequest readValue(Kryo kryo, Input input, Class<TelmeLinRemoveRequest> type) {
        long timestamp = input.readLong();
        // readString returns null when the writer wrote a null topic, and that null goes straight
        // into the request.
        String topic = input.readString();
        return new TelmeLinRemoveRequest(timestamp, topic);
    }

    @Override
    public TelmeLinRemoveRequest read(Kryo kryo, Input input, Class<TelmeLinRemoveRequest> type) {
        return readValue(kryo, input, type);
    }

    @Override
    public void write(Kryo kryo, Output output, TelmeLinRemoveRequest object) {
        writeValue(kryo, output, object);
    }
}
