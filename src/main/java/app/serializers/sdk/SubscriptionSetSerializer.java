/*
 * Kryo serializer for QueueReplicateAllRequest42. It writes only the request's item set, tagged
 * with its class, and builds a new request around the set it reads back.
 */
package app.serializers.sdk;

import com.esotericsoftware.kryo.Kryo;
import com.esotericsoftware.kryo.Serializer;
import com.esotericsoftware.kryo.io.Input;
import com.esotericsoftware.kryo.io.Output;
import com.google.common.collect.ImmutableSet;
import com.hivemq.extension.sdk.api.annotations.NotNull;
import replication.wrapper.QueueReplicateAllRequest42;

public class SubscriptionSetSerializer extends Serializer {

    @SuppressWarnings("unchecked")
    public void writeSubscriptionSet(@NotNull Kryo kryo, @NotNull Output output, @NotNull QueueReplicateAllRequest42 object) {
        // The class tag written ahead of the set lets readSubscriptionSet call readClassAndObject
        // without knowing the set's concrete class.
        kryo.writeClassAndObject(output, object.getItems());
    }

    @SuppressWarnings("unchecked")
    public @NotNull QueueReplicateAllRequest42 readSubscriptionSet(@NotNull Kryo kryo, @NotNull Input input, @NotNull Class<QueueReplicateAllRequest42> type) {
        // The result is cast to a raw ImmutableSet, and any other stored type fails here with
        // ClassCastException.
        final ImmutableSet items = (ImmutableSet) kryo.readClassAndObject(input);
        return new QueueReplicateAllRequest42(items);
    }

    @Override
    public @NotNull Object read(@NotNull Kryo kryo, @NotNull Input input, @NotNull Class type) {
        return readSubscriptionSet(kryo, input, type);
    }

    @Override
    public void write(@NotNull Kryo kryo, @NotNull Output output, @NotNull Object object) {
        writeSubscriptionSet(kryo, output, (QueueReplicateAllRequest42 ) object);
    }
}
