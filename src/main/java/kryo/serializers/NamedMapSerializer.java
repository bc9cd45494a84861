/*
 * Serializes a NamedMap as its name string followed by its map prefixed with the map's class.
 * decode reads the name and then the map to build a new NamedMap, and write and read just cast and
 * delegate.
 */
package kryo.serializers;

import tree.NamedMap;
import com.esotericsoftware.kryo.Kryo;
import com.esotericsoftware.kryo.Serializer;
import com.esotericsoftware.kryo.io.Input;
import com.esotericsoftware.kryo.io.Output;
import com.google.common.collect.ImmutableMap;

public class NamedMapSerializer extends Serializer {

    public void encode(Kryo kryo, Output output, NamedMap object) {
        // fs
        final String name = object.getName();
        output.writeString(name);
        // fm
        final ImmutableMap map = object.getMap();
        // The class tag lets readClassAndObject choose the map's serializer on the way back, and
        // decode then casts the result to ImmutableMap.
        kryo.writeClassAndObject(output, map);
    }

    public NamedMap decode(Kryo kryo, Input input, Class<NamedMap> type) {
        // fs
        final String name = input.readString();
        // fm
        final ImmutableMap map = (ImmutableMap) kryo.readClassAndObject(input);
        return new NamedMap(name, map);
    }

    @Override
    public Object read(Kryo kryo, Input input, Class type) {
        return decode(kryo, input, type);
    }

    @Override
    public void write(Kryo kryo, Output output, Object object) {
        encode(kryo, output, (NamedMap) object);
    }
}
