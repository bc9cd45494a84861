/*
 * Converts an AttributeReplicateStoreRequest to and from a Kryo stream as compound key,
 * length-prefixed value bytes, timestamp, then client reference. Kryo calls write and read, which
 * hand off to writeValue and readValue. Those two must keep the same field order, because only
 * fixed sizes and the length prefix mark where one field ends.
 */
package app.serialization2;

import com.esotericsoftware.kryo.Kryo;
import com.esotericsoftware.kryo.Serializer;
import com.esotericsoftware.kryo.io.Input;
import com.esotericsoftware.kryo.io.Output;
import attribute.AttributeReplicateStoreRequest;
import attributestore.CompoundKey;
import client.ClientRef;

public class BytesRefSerializer extends Serializer<AttributeReplicateStoreRequest> {
    public void writeValue(Kryo kryo, Output output, AttributeReplicateStoreRequest object) {
        kryo.writeObject(output, object.getCompoundKey());
        byte[] value = object.getValue();
        // The count tells readValue how many raw bytes follow. For example, a 3-byte value takes 4
        // bytes of count and then its 3 bytes, and the 8-byte timestamp comes after them.
        output.writeInt(value.length);
        output.write(value);
        output.writeLong(object.getTimestamp());
        kryo.writeObject(output, object.getClientRef());
    }

    public AttributeReplicateStoreRequest readValue(Kryo kryo, Input input, Class<AttributeReplicateStoreRequest> type) {
        // writeObject stored no class id, so naming CompoundKey.class here is what picks the
        // serializer to read with.
        CompoundKey compoundKey = kryo.readObject(input, CompoundKey.class);
        int size = input.readInt();
        byte[] bytes = input.readBytes(size);
        long timestamp = input.readLong();
        ClientRef clientRef = kryo.readObject(input, ClientRef.class);

        return new AttributeReplicateStoreRequest(compoundKey, bytes, timestamp, clientRef);
    }

    @Override
    public AttributeReplicateStoreRequest read(Kryo kryo, Input input, Class<AttributeReplicateStoreRequest> type) {
        return readValue(kryo, input, type);
    }

    @Override
    public void write(Kryo kryo, Output output, AttributeReplicateStoreRequest object) {
        writeValue(kryo, output, object);
    }
}
