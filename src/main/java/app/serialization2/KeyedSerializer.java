/*
 * Converts a TelmeLinReplicateRemoveRequest to and from Kryo as an 8-byte timestamp, a client
 * reference encoded by Kryo's serializer for ClientRef, and the topic string. write and read
 * delegate to writeValue and readValue, which must list these three fields in the same order.
 */
package app.serialization2;

import com.esotericsoftware.kryo.Kryo;
import com.esotericsoftware.kryo.Serializer;
import com.esotericsoftware.kryo.io.Input;
import com.esotericsoftware.kryo.io.Output;
import client.ClientRef;
import telmelin.TelmeLinReplicateRemoveRequest;

public class KeyedSerializer extends Serializer<TelmeLinReplicateRemoveRequest> {
    public void writeValue(Kryo kryo, Output output, TelmeLinReplicateRemoveRequest object) {
        output.writeLong(object.getTimestamp());
        kryo.writeObject(output, object.getClientRef());
        output.writeString(object.getTopic());
    }

    public TelmeLinReplicateRemoveRequest readValue(Kryo kryo, Input input, Class<TelmeLinReplicateRemoveRequest> type) {
        long timestamp = input.readLong();
        // writeObject stores no class id, so this read names ClientRef.class and relies on the
        // same serializer the writer used for that class.
        ClientRef clientId = kryo.readObject(input, ClientRef.class);
        String topic = input.readString();
        return new TelmeLinReplicateRemoveRequest(timestamp, clientId, topic);
    }

    @Override
    public TelmeLinReplicateRemoveRequest read(Kryo kryo, Input input, Class<TelmeLinReplicateRemoveRequest> type) {
        return readValue(kryo, input, type);
    }

    @Override
    public void write(Kryo kryo, Output output, TelmeLinReplicateRemoveRequest object) {
        writeValue(kryo, output, object);
    }
}
