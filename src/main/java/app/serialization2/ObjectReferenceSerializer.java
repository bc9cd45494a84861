/*
 * Serializes an AttributeRetrieveAttributeRequest as only its attribute key, a PrimaryKey handled
 * by Kryo's registered serializer for that class, and rebuilds the request from the key on read.
 */
package app.serialization2;

import attribute.AttributeRetrieveAttributeRequest;
import attributestore.PrimaryKey;
import com.esotericsoftware.kryo.Kryo;
import com.esotericsoftware.kryo.Serializer;
import com.esotericsoftware.kryo.io.Input;
import com.esotericsoftware.kryo.io.Output;

public class ObjectReferenceSerializer extends Serializer<AttributeRetrieveAttributeRequest> {
    @Override
    public void write(Kryo kryo, Output output, AttributeRetrieveAttributeRequest object) {
        kryo.writeObject(output, object.getAttributeKey());
    }

    @Override
    public AttributeRetrieveAttributeRequest read(Kryo kryo, Input input, Class<AttributeRetrieveAttributeRequest> type) {

        // The class is named here because writeObject stored no type tag.
        PrimaryKey value = kryo.readObject(input, PrimaryKey.class);
        return new AttributeRetrieveAttributeRequest(value);
    }
}
