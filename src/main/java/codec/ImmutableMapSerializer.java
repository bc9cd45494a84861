/*
 * Kryo serializer that copies an ImmutableMap into a HashMap and writes it with its class tag, so
 * Kryo's HashMap serializer handles the entries. Reading copies that HashMap back into an
 * ImmutableMap. The entry order afterwards is the HashMap's order, not the original one.
 */
package codec;

import com.esotericsoftware.kryo.Kryo;
import com.esotericsoftware.kryo.Serializer;
import com.esotericsoftware.kryo.io.Input;
import com.esotericsoftware.kryo.io.Output;
import com.google.common.collect.ImmutableMap;

import java.util.HashMap;

public class ImmutableMapSerializer extends Serializer {

    public ImmutableMapSerializer() {

    }

    public void writeMap(final Kryo kryo, final Output output, final ImmutableMap map) {
        kryo.writeClassAndObject(output, new HashMap(map));
    }

    public ImmutableMap readMap(final Kryo kryo, final Input input, final Class<ImmutableMap> type) {
        // The cast throws ClassCastException if the next object in the stream is not a HashMap.
        final HashMap map = (HashMap) kryo.readClassAndObject(input);
        return ImmutableMap.copyOf(map);
    }

    @Override
    public Object read(final Kryo kryo, final Input input, final Class type) {
        return readMap(kryo, input, type);
    }

    @Override
    public void write(final Kryo kryo, final Output output, final Object o) {
        writeMap(kryo, output, (ImmutableMap) o);
    }
}
