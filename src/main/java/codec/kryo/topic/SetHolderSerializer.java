/*
 * Serializes an ItemSetHolder for Kryo. Encode writes the item set with its class id, and decode
 * reads it back and wraps it in a new ItemSetHolder.
 */
package codec.kryo.topic;

import com.esotericsoftware.kryo.Kryo;
import com.esotericsoftware.kryo.Serializer;
import com.esotericsoftware.kryo.io.Input;
import com.esotericsoftware.kryo.io.Output;
import com.google.common.collect.ImmutableSet;

import app.items.ItemSetHolder;

public class SetHolderSerializer extends Serializer {

    public void encode(Kryo kryo, Output output, ItemSetHolder listHolder) {
        kryo.writeClassAndObject(output, listHolder.getItems());
    }

    public ItemSetHolder decode(Kryo kryo, Input input, Class<ItemSetHolder> aClass) {
        // If the class recorded with the items is not an ImmutableSet, this cast throws a
        // ClassCastException.
        ImmutableSet subs = (ImmutableSet) kryo.readClassAndObject(input);
        return new ItemSetHolder(subs);
    }

    @Override
    public Object read(Kryo kryo, Input input, Class type) {
        return decode(kryo, input, type);
    }

    @Override
    public void write(Kryo kryo, Output output, Object object) {
        encode(kryo, output, (ItemSetHolder) object);
    }
}
