/*
 * Serializes a VersionedAttribute as a clock value, a name and an optional blob, and rebuilds it
 * in the same order; read and write delegate to the typed methods.
 */
package app.serial.core;

import com.esotericsoftware.kryo.Kryo;
import com.esotericsoftware.kryo.Serializer;
import com.esotericsoftware.kryo.io.Input;
import com.esotericsoftware.kryo.io.Output;

import attributestore.VersionedAttribute;

public class TimedBlobSerializer extends Serializer {

    public void encodeTimedBlob(Kryo kryo, Output output, VersionedAttribute object) {
        output.writeLong(object.getClock());
        output.writeString(object.getName());

        byte[] blob = object.getValue();
        if (blob == null) {
            // Lengths are shifted up by one so that 0 can stand for null while an empty blob stays
            // distinct: a 3-byte blob writes 4, an empty one writes 1.
            output.writeInt(0);
        } else {
            output.writeInt(blob.length + 1);
            output.write(blob);
        }
    }

    public VersionedAttribute decodeTimedBlob(Kryo kryo, Input input, Class<VersionedAttribute> type) {
        long timestamp = input.readLong();
        String name = input.readString();

        int length = input.readInt();
        if (length == 0) {
            // Length 0 marks a null blob
            return new VersionedAttribute(name, null, timestamp);
        } else {
            // Undoes the shift: a stored 4 reads back 3 bytes, a stored 1 gives an empty array.
            byte[] blob = input.readBytes(length - 1);
            return new VersionedAttribute(name, blob, timestamp);
        }
    }

    @Override
    public Object read(Kryo kryo, Input input, Class type) {
        return decodeTimedBlob(kryo, input, type);
    }

    @Override
    public void write(Kryo kryo, Output output, Object object) {
        encodeTimedBlob(kryo, output, (VersionedAttribute) object);
    }
}
