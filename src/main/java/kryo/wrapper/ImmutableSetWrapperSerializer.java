/*
 * Converts a SubscriptionSet to and from bytes by writing only its subscription set together with
 * the set's class. decode reads that tagged set back and wraps it in a new SubscriptionSet, and
 * write and read just cast and forward.
 */
package kryo.wrapper;

import app.subscription.convert.SubscriptionSet;
import com.esotericsoftware.kryo.Kryo;
import com.esotericsoftware.kryo.Serializer;
import com.esotericsoftware.kryo.io.Input;
import com.esotericsoftware.kryo.io.Output;
import com.google.common.collect.ImmutableSet;
import com.hivemq.extension.sdk.api.annotations.NotNull;

public class ImmutableSetWrapperSerializer extends Serializer {

    public void encode(@NotNull Kryo kryo, @NotNull Output output, @NotNull SubscriptionSet object) {
        final ImmutableSet set = object.getSubscriptions();
        // The class tag lets decode use readClassAndObject without naming the set type.
        kryo.writeClassAndObject(output, set);
    }

    @NotNull
    public SubscriptionSet decode(@NotNull Kryo kryo, @NotNull Input input, @NotNull Class<SubscriptionSet> type) {
        // The cast expects the tagged object to be an ImmutableSet.
        final ImmutableSet set = (ImmutableSet) kryo.readClassAndObject(input);
        return new SubscriptionSet(set);
    }

    @Override
    @NotNull
    public Object read(@NotNull Kryo kryo, @NotNull Input input, @NotNull Class type) {
        return decode(kryo, input, type);
    }

    @Override
    public void write(@NotNull Kryo kryo, @NotNull Output output, @NotNull Object object) {
        encode(kryo, output, (SubscriptionSet) object);
    }
}
