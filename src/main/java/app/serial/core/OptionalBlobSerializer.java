/*
 * Stores a WriteResult as its applied flag followed by an optional byte array, keeping a null
 * value distinct from an empty one; read and write delegate to the typed methods.
 */
package app.serial.core;

import com.esotericsoftware.kryo.Kryo;
import com.esotericsoftware.kryo.Serializer;
import com.esotericsoftware.kryo.io.Input;
import com.esotericsoftware.kryo.io.Output;

import attributestore.WriteResult;

public class OptionalBlobSerializer extends Serializer {

    public void encodeOptionalBlob(Kryo kryo, Output output, WriteResult object) {
        output.writeBoolean(object.getApplied());

        byte[] value = object.getValue();
        if (value != null) {
            output.writeInt(value.length, true);
            output.write(value);
        } else {
            // A variable-length -1 marks null, while an empty array writes length 0 and decodes
            // back to an empty array.
            output.writeInt(-1, true);
        }
    }

    public WriteResult decodeOptionalBlob(Kryo kryo, Input input, Class<WriteResult> type) {
        boolean written = input.readBoolean();

        byte[] created;
        int length = input.readInt(true);
        if (length > -1) {
            created = input.readBytes(length);
        } else {
            created = null;
        }

        // The constructor takes the bytes before the flag, the reverse of the stream order.
        return new WriteResult(created, written);
    }

    @Override
    public Object read(Kryo kryo, Input input, Class type) {
        return decodeOptionalBlob(kryo, input, type);
    }

    @Override
    public void write(Kryo kryo, Output output, Object object) {
        encodeOptionalBlob(kryo, output, (WriteResult) object);
    }
}
