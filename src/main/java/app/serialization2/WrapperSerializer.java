/*
 * Converts an AttributeDeleteRequest to and from Kryo as its compound key alone, written by Kryo's
 * registered serializer for CompoundKey without a class id. Kryo calls write and read, which
 * delegate to writeValue and readValue.
 */
package app.serialization2;

import com.esotericsoftware.kryo.Kryo;
import com.esotericsoftware.kryo.Serializer;
import com.esotericsoftware.kryo.io.Input;
import com.esotericsoftware.kryo.io.Output;
import attribute.AttributeDeleteRequest;
import attributestore.CompoundKey;

public class WrapperSerializer extends Serializer<AttributeDeleteRequest> {
    public void writeValue(Kryo kryo, Output output, AttributeDeleteRequest object) {
        kryo.writeObject(output, object.getCompoundKey());
    }

    public AttributeDeleteRequest readValue(Kryo kryo, Input input, Class<AttributeDeleteRequest> type) {
        // Naming CompoundKey.class here is what tells Kryo which serializer to use, since the
        // writer stored no class id.
        CompoundKey compoundKey = kryo.readObject(input, CompoundKey.class);
        return new AttributeDeleteRequest(compoundKey);
    }

    @Override
    public AttributeDeleteRequest read(Kryo kryo, Input input, Class<AttributeDeleteRequest> type) {
        return readValue(kryo, input, type);
    }

    @Override
    public void write(Kryo kryo, Output output, AttributeDeleteRequest object) {
        writeValue(kryo, output, object);
    }
}
