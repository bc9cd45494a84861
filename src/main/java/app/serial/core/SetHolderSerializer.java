/*
 * Serializes an ItemBundle as nothing but its item set, written with its class, and wraps the
 * decoded set in a new ItemBundle; read and write delegate to the typed methods.
 */
package app.serial.core;

import com.esotericsoftware.kryo.Kryo;
import com.esotericsoftware.kryo.Serializer;
import com.esotericsoftware.kryo.io.Input;
import com.esotericsoftware.kryo.io.Output;
import com.google.common.collect.ImmutableSet;

import attributestore.ItemBundle;
import attributestore.VersionedAttribute;

public class SetHolderSerializer extends Serializer {

    public void encodeSetHolder(Kryo kryo, Output output, ItemBundle setHolder) {
        kryo.writeClassAndObject(output, setHolder.getItems());
    }

    public ItemBundle decodeSetHolder(Kryo kryo, Input input, Class<ItemBundle> type) {
        // Only the ImmutableSet type is checked at runtime; the element type is not, because of
        // generic erasure.
        ImmutableSet<VersionedAttribute> entries = (ImmutableSet<VersionedAttribute>) kryo.readClassAndObject(input);
        return new ItemBundle(entries);
    }

    @Override
    public Object read(Kryo kryo, Input input, Class type) {
        return decodeSetHolder(kryo, input, type);
    }

    @Override
    public void write(Kryo kryo, Output output, Object object) {
        encodeSetHolder(kryo, output, (ItemBundle) object);
    }
}
