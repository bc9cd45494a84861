/*
 * Serializes a KeyedItemBundle as its primary key followed by its item set, and rebuilds the
 * bundle from both in that same order; read and write delegate to the typed methods.
 */
package app.serial.core;

import com.esotericsoftware.kryo.Kryo;
import com.esotericsoftware.kryo.Serializer;
import com.esotericsoftware.kryo.io.Input;
import com.esotericsoftware.kryo.io.Output;
import com.google.common.collect.ImmutableSet;

import attributestore.KeyedItemBundle;
import attributestore.PrimaryKey;
import attributestore.VersionedAttribute;

public class ScopedSetSerializer extends Serializer {

    public void encodeScopedSet(Kryo kryo, Output output, KeyedItemBundle kvs) {
        kryo.writeObject(output, kvs.getPrimaryKey());
        // The set is written with its class so the reader can recreate the concrete set type
        // without naming it.
        kryo.writeClassAndObject(output, kvs.getItems());
    }

    public KeyedItemBundle decodeScopedSet(Kryo kryo, Input input, Class<KeyedItemBundle> type) {
        PrimaryKey partitionKey = kryo.readObject(input, PrimaryKey.class);
        // The cast assumes the stored object is an ImmutableSet of VersionedAttribute.
        ImmutableSet<VersionedAttribute> entries = (ImmutableSet<VersionedAttribute>) kryo.readClassAndObject(input);
        return new KeyedItemBundle(partitionKey, entries);
    }

    @Override
    public Object read(Kryo kryo, Input input, Class type) {
        return decodeScopedSet(kryo, input, type);
    }

    @Override
    public void write(Kryo kryo, Output output, Object object) {
        encodeScopedSet(kryo, output, (KeyedItemBundle) object);
    }
}
