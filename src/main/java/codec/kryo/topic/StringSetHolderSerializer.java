/*
 * Serializes a SubscriptionKeySet by handing its key set to an ImmutableSetSerializer. Decode
 * rebuilds the holder from the set that serializer reads.
 */
package codec.kryo.topic;

import com.esotericsoftware.kryo.Kryo;
import com.esotericsoftware.kryo.Serializer;
import com.esotericsoftware.kryo.io.Input;
import com.esotericsoftware.kryo.io.Output;
import com.google.common.collect.ImmutableSet;
import com.hivemq.extension.sdk.api.annotations.NotNull;

import cluster.sharedsubscription.SubscriptionKeySet;

import codec.ImmutableSetSerializer;

public class StringSetHolderSerializer extends Serializer {

    /**
     * One static instance is shared by every StringSetHolderSerializer and used for both writing
     * and reading.
     */
    private static final ImmutableSetSerializer setSerializer = new ImmutableSetSerializer();

    public void encode(@NotNull Kryo kryo, @NotNull Output output, @NotNull SubscriptionKeySet listHolder) {
        // writeObject with an explicit serializer writes no class id and no null marker, so decode
        // must call readObject with ImmutableSet and the same serializer.
        kryo.writeObject(output, listHolder.getKeys(), setSerializer);
    }

    @NotNull
    public SubscriptionKeySet decode(@NotNull Kryo kryo, @NotNull Input input, @NotNull Class<SubscriptionKeySet> aClass) {
        ImmutableSet subs = kryo.readObject(input, ImmutableSet.class, setSerializer);
        return new SubscriptionKeySet(subs);
    }

    @NotNull
    @Override
    public Object read(@NotNull Kryo kryo, @NotNull Input input, @NotNull Class type) {
        return decode(kryo, input, type);
    }

    @Override
    public void write(@NotNull Kryo kryo, @NotNull Output output, @NotNull Object object) {
        encode(kryo, output, (SubscriptionKeySet) object);
    }
}
