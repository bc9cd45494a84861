/*
 * Kryo serializer that writes an ImmutableSet as a HashSet copy with its class tag and reads it
 * back by copying the HashSet into an ImmutableSet. Kryo's HashSet serializer encodes the
 * elements, and the original iteration order is lost on the way.
 */
package codec;

import com.esotericsoftware.kryo.Kryo;
import com.esotericsoftware.kryo.Serializer;
import com.esotericsoftware.kryo.io.Input;
import com.esotericsoftware.kryo.io.Output;
import com.google.common.collect.ImmutableSet;

import java.util.HashSet;

public class ImmutableSetSerializer extends Serializer {

    public ImmutableSetSerializer() {

    }

    public void writeSet(final Kryo kryo, final Output output, final ImmutableSet list) {
        kryo.writeClassAndObject(output, new HashSet(list));
    }

    public ImmutableSet readSet(final Kryo kryo, final Input input, final Class type) {
        // The cast throws ClassCastException if the stream holds anything other than a HashSet at
        // this point.
        final HashSet set = (HashSet) kryo.readClassAndObject(input);
        return ImmutableSet.copyOf(set);
    }

    @Override
    public Object read(final Kryo kryo, final Input input, final Class type) {
        return readSet(kryo, input, type);
    }

    @Override
    public void write(final Kryo kryo, final Output output, final Object o) {
        writeSet(kryo, output, (ImmutableSet) o);
    }
}
