/*
 * Serializes a ByteBlock as a fixed four-byte length, the bytes themselves and one trailing flag
 * byte, and reads them back in that order; read and write delegate to the typed methods.
 */
package app.serial.model;

import com.esotericsoftware.kryo.Kryo;
import com.esotericsoftware.kryo.Serializer;
import com.esotericsoftware.kryo.io.Input;
import com.esotericsoftware.kryo.io.Output;

import app.proxy.ByteBlock;

public class ByteBlockSerializer extends Serializer {

    public void encodeByteBlock(Kryo kryo, Output output, ByteBlock object) {
        // No null marker is written, so getBytes must not return null, or .length throws.
        output.writeInt(object.getBytes().length);
        output.write(object.getBytes());
        output.write(object.getFlag());
    }

    public ByteBlock decodeByteBlock(Kryo kryo, Input input, Class<ByteBlock> type) {
        int index = input.readInt();
        byte[] readBytes = input.readBytes(index);
        byte flag = input.readByte();
        return new ByteBlock(readBytes, flag);
    }

    @Override
    public Object read(Kryo kryo, Input input, Class type) {
        return decodeByteBlock(kryo, input, type);
    }

    @Override
    public void write(Kryo kryo, Output output, Object object) {
        encodeByteBlock(kryo, output, (ByteBlock) object);
    }
}
