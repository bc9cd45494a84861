/*
 * Uses the same layout as the plain store request (compound key, int length, value bytes) and
 * appends a fixed-width timestamp and the if-newer boolean; read must consume them in exactly this
 * order or every later field shifts.
 */
package app.serialization2;

import attribute.AttributeStoreIfNewerRequest;
import attributestore.CompoundKey;
import com.esotericsoftware.kryo.Kryo;
import com.esotericsoftware.kryo.Serializer;
import com.esotericsoftware.kryo.io.Input;
import com.esotericsoftware.kryo.io.Output;

public class BytesWithFlagSerializer extends Serializer<AttributeStoreIfNewerRequest> {


    @Override
    public void write(Kryo kryo, Output output, AttributeStoreIfNewerRequest object) {

        kryo.writeObject(output, object.getCompoundKey());
        byte[] value = object.getValue();
        output.writeInt(value.length);
        output.write(value);
        // Fixed-width writeLong pairs with readLong in read; switching only one side to the
        // variable-length form would misread the flag that follows.
        output.writeLong(object.getTimestamp());
        output.writeBoolean(object.isIfNewer());
    }

    @Override
    public AttributeStoreIfNewerRequest read(Kryo kryo, Input input, Class<AttributeStoreIfNewerRequest> type) {

        CompoundKey ck = kryo.readObject(input, CompoundKey.class);
        int numberOfAttributeBytes = input.readInt();
        byte[] b = input.readBytes(numberOfAttributeBytes);
        long ts = input.readLong();
        boolean ifNewer = input.readBoolean();
        AttributeStoreIfNewerRequest attributeStoreRequest = new AttributeStoreIfNewerRequest(ck, b, ts, ifNewer);

        return attributeStoreRequest;
    }
}
