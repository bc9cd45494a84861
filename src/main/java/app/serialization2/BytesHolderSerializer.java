/*
 * Encodes an AttributeStoreRequest as its compound key, written through Kryo's registered
 * CompoundKey serializer, then an int length and the raw value bytes; read consumes the same
 * fields in the same order to rebuild the request.
 */
package app.serialization2;

import attribute.AttributeStoreRequest;
import attributestore.CompoundKey;
import com.esotericsoftware.kryo.Kryo;
import com.esotericsoftware.kryo.Serializer;
import com.esotericsoftware.kryo.io.Input;
import com.esotericsoftware.kryo.io.Output;

public class BytesHolderSerializer extends Serializer<AttributeStoreRequest> {

    @Override
    public void write(Kryo kryo, Output output, AttributeStoreRequest object) {

        kryo.writeObject(output, object.getCompoundKey());
        byte[] value = object.getValue();
        // The value carries no terminator, so this length tells read how many raw bytes to take;
        // an empty value writes 0 and no bytes.
        output.writeInt(value.length);
        output.write(value);
    }

    @Override
    public AttributeStoreRequest read(Kryo kryo, Input input, Class<AttributeStoreRequest> type) {

        CompoundKey ck = kryo.readObject(input, CompoundKey.class);
        int numberOfAttributeBytes = input.readInt();
        byte[] b = input.readBytes(numberOfAttributeBytes);

        AttributeStoreRequest attributeStoreRequest = new AttributeStoreRequest(ck, b);

        return attributeStoreRequest;
    }
}
