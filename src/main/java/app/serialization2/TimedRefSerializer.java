/*
 * Converts an AttributeReplicateDeleteRequest to and from Kryo as compound key, 8-byte timestamp
 * and client reference. The key and the reference go through the serializers Kryo has registered
 * for CompoundKey and ClientRef, without class ids, so the reading Kryo must have the same ones
 * registered.
 */
package app.serialization2;

import com.esotericsoftware.kryo.Kryo;
import com.esotericsoftware.kryo.Serializer;
import com.esotericsoftware.kryo.io.Input;
import com.esotericsoftware.kryo.io.Output;
import attribute.AttributeReplicateDeleteRequest;
import attributestore.CompoundKey;
import client.ClientRef;

public class TimedRefSerializer extends Serializer<AttributeReplicateDeleteRequest> {
    public void writeValue(Kryo kryo, Output output, AttributeReplicateDeleteRequest object) {
        kryo.writeObject(output, object.getCompoundKey());
        output.writeLong(object.getTimestamp());
        kryo.writeObject(output, object.getClientRef());
    }

    public AttributeReplicateDeleteRequest readValue(Kryo kryo, Input input, Class<AttributeReplicateDeleteRequest> type) {
        // The order of key, timestamp and reference mirrors writeValue, and swapping any two would
        // misread every later field.
        CompoundKey compoundKey = kryo.readObject(input, CompoundKey.class);
        long timestamp = input.readLong();
        ClientRef clientId = kryo.readObject(input, ClientRef.class);
        return new AttributeReplicateDeleteRequest(compoundKey, timestamp, clientId);
    }

    @Override
    public AttributeReplicateDeleteRequest read(Kryo kryo, Input input, Class<AttributeReplicateDeleteRequest> type) {
        return readValue(kryo, input, type);
    }

    @Override
    public void write(Kryo kryo, Output output, AttributeReplicateDeleteRequest object) {
        writeValue(kryo, output, object);
    }
}
