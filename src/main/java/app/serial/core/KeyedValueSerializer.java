/*
 * Turns a CompoundKey into a Kryo stream of its primary key followed by its secondary key string,
 * and back; read and write only cast and delegate to the typed methods.
 */
package app.serial.core;

import com.esotericsoftware.kryo.Kryo;
import com.esotericsoftware.kryo.Serializer;
import com.esotericsoftware.kryo.io.Input;
import com.esotericsoftware.kryo.io.Output;

import attributestore.CompoundKey;
import attributestore.PrimaryKey;

public class KeyedValueSerializer extends Serializer {

    public void encodeKeyedValue(Kryo kryo, Output output, CompoundKey key) {
        // Written without a class tag, so the reader must name PrimaryKey.class and the key must
        // be non-null.
        kryo.writeObject(output, key.getPrimaryKey());
        output.writeString(key.getSecondaryKey());
    }

    public CompoundKey decodeKeyedValue(Kryo kryo, Input input, Class<CompoundKey> type) {
        PrimaryKey pk = kryo.readObject(input, PrimaryKey.class);
        String sk = input.readString();
        return new CompoundKey(pk, sk);
    }

    @Override
    public Object read(Kryo kryo, Input input, Class type) {
        return decodeKeyedValue(kryo, input, type);
    }

    @Override
    public void write(Kryo kryo, Output output, Object object) {
        encodeKeyedValue(kryo, output, (CompoundKey) object);
    }
}
