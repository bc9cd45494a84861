/*
 * Serializes SplitSubscriptions with Kryo as two class-tagged sets: first the non-shared
 * subscriptions, then the shared subscription keys. Decode reads them in the same order and passes
 * them positionally to the constructor. Swapping either the writes or the reads would silently
 * exchange the two sets.
 */
package codec.kryo.topic;

import com.esotericsoftware.kryo.Kryo;
import com.esotericsoftware.kryo.Serializer;
import com.esotericsoftware.kryo.io.Input;
import com.esotericsoftware.kryo.io.Output;
import com.google.common.collect.ImmutableSet;
import com.hivemq.extension.sdk.api.annotations.NotNull;

import app.replication.providers.SplitSubscriptions;

public class SetPairSerializer extends Serializer {

    public void encode(@NotNull Kryo kryo, @NotNull Output output, @NotNull SplitSubscriptions listHolder) {
        kryo.writeClassAndObject(output, listHolder.getNonSharedSubscriptions());
        kryo.writeClassAndObject(output, listHolder.getSharedSubscriptionKeys());
    }

    @NotNull
    public SplitSubscriptions decode(@NotNull Kryo kryo, @NotNull Input input, @NotNull Class<SplitSubscriptions> aClass) {
        // Each readClassAndObject first reads a class id, so each set is decoded by whatever
        // serializer Kryo has for its recorded class.
        ImmutableSet items1 = (ImmutableSet) kryo.readClassAndObject(input);
        ImmutableSet items2 = (ImmutableSet) kryo.readClassAndObject(input);
        return new SplitSubscriptions(items1, items2);
    }

    @Override
    @NotNull
    public Object read(@NotNull Kryo kryo, @NotNull Input input, @NotNull Class type) {
        return decode(kryo, input, type);
    }

    @Override
    public void write(@NotNull Kryo kryo, @NotNull Output output, @NotNull Object object) {
        encode(kryo, output, (SplitSubscriptions) object);
    }
}
