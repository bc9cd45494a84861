/*
 * Serializes a PrimaryKey as its internal flag followed by its key string, and back, with read and
 * write delegating to the typed methods.
 */
package app.serial.core;

import com.esotericsoftware.kryo.Kryo;
import com.esotericsoftware.kryo.Serializer;
import com.esotericsoftware.kryo.io.Input;
import com.esotericsoftware.kryo.io.Output;

import attributestore.PrimaryKey;

public class TaggedFlagSerializer extends Serializer {

    public void encodeTaggedFlag(Kryo kryo, Output output, PrimaryKey object) {
        output.writeBoolean(object.isInternal());
        output.writeString(object.getKey());
    }

    public PrimaryKey decodeTaggedFlag(Kryo kryo, Input input, Class<PrimaryKey> type) {
        // Java evaluates arguments left to right, so the boolean is read before the string,
        // matching the write order.
        return new PrimaryKey(input.readBoolean(), input.readString());
    }

    @Override
    public Object read(Kryo kryo, Input input, Class type) {
        return decodeTaggedFlag(kryo, input, type);
    }

    @Override
    public void write(Kryo kryo, Output output, Object object) {
        encodeTaggedFlag(kryo, output, (PrimaryKey) object);
    }
}
