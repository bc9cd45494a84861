/*
 * Kryo serializer for QueueReplicateAllRequest41, whose whole payload is its item set.
 * writeFilterSet stores the set with its class tag, and readFilterSet wraps the set it reads back
 * in a new request.
 */
package app.serializers.sdk;

import com.esotericsoftware.kryo.Kryo;
import com.esotericsoftware.kryo.Serializer;
import com.esotericsoftware.kryo.io.Input;
import com.esotericsoftware.kryo.io.Output;
import com.google.common.collect.ImmutableSet;
import com.hivemq.extension.sdk.api.annotations.NotNull;
import replication.wrapper.QueueReplicateAllRequest41;

public class FilterSetSerializer extends Serializer {

    @SuppressWarnings("unchecked")
    public void writeFilterSet(@NotNull Kryo kryo, @NotNull Output output, @NotNull QueueReplicateAllRequest41 object) {
        // writeClassAndObject writes the class tag first, so any set class the Kryo instance can
        // handle may be written, and the reader does not need to know that class in advance.
        kryo.writeClassAndObject(output, object.getItems());
    }

    @SuppressWarnings("unchecked")
    public @NotNull QueueReplicateAllRequest41 readFilterSet(@NotNull Kryo kryo, @NotNull Input input, @NotNull Class<QueueReplicateAllRequest41> type) {
        // The cast throws ClassCastException if the stored object is not an ImmutableSet.
        final ImmutableSet items = (ImmutableSet) kryo.readClassAndObject(input);
        return new QueueReplicateAllRequest41(items);
    }

    @Override
    public @NotNull Object read(@NotNull Kryo kryo, @NotNull Input input, @NotNull Class type) {
        return readFilterSet(kryo, input, type);
    }

    @Override
    public void write(@NotNull Kryo kryo, @NotNull Output output, @NotNull Object object) {
        writeFilterSet(kryo, output, (QueueReplicateAllRequest41 ) object);
    }
}
