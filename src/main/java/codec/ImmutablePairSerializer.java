/*
 * Lets Kryo carry Commons Lang immutable pairs whose halves may be of any type. Each half goes out
 * with its class, so read can rebuild it without knowing the pair's generic types, left strictly
 * before right.
 */
package codec;

import com.esotericsoftware.kryo.Kryo;
import com.esotericsoftware.kryo.Serializer;
import com.esotericsoftware.kryo.io.Input;
import com.esotericsoftware.kryo.io.Output;
import org.apache.commons.lang3.tuple.ImmutablePair;

/**
 * Writes an ImmutablePair as its left then its right value, each with its class.
 */
@SuppressWarnings("rawtypes")
public class ImmutablePairSerializer extends Serializer<ImmutablePair> {

    public ImmutablePairSerializer() {
        // Marks pairs as immutable, so Kryo's copy hands back the same pair instead of copying it.
        setImmutable(true);
    }

    @Override
    public void write(final Kryo kryo, final Output output, final ImmutablePair pair) {
        kryo.writeClassAndObject(output, pair.getLeft());
        kryo.writeClassAndObject(output, pair.getRight());
    }

    @Override
    public ImmutablePair read(final Kryo kryo, final Input input, final Class<ImmutablePair> type) {
        final Object left = kryo.readClassAndObject(input);
        final Object right = kryo.readClassAndObject(input);
        return ImmutablePair.of(left, right);
    }
}
