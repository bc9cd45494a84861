/*
 * Serializes an AttributeRetrieveRequest as nothing but its compound key, delegated to Kryo's
 * registered CompoundKey serializer, and rebuilds the request from that key on read.
 */
package app.serialization2;

import attribute.AttributeRetrieveRequest;
import attributestore.CompoundKey;
import com.esotericsoftware.kryo.Kryo;
import com.esotericsoftware.kryo.Serializer;
import com.esotericsoftware.kryo.io.Input;
import com.esotericsoftware.kryo.io.Output;

public class ClientReferenceSerializer extends Serializer<AttributeRetrieveRequest> {
    @Override
    public void write(Kryo kryo, Output output, AttributeRetrieveRequest object) {
        // writeObject stores no class tag, so read has to name CompoundKey explicitly.
        kryo.writeObject(output, object.getCompoundKey());
    }

    @Override
    public AttributeRetrieveRequest read(Kryo kryo, Input input, Class<AttributeRetrieveRequest> type) {

        CompoundKey value = kryo.readObject(input, CompoundKey.class);
        return new AttributeRetrieveRequest(value);
    }
}
