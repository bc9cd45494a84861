/*
 * Kryo serializer that encodes a BroadcastMap as an entry count, then each key and value string
 * pair, then an int for its broadcast mode. Decoding reads the same fields back in that order into
 * an immutable map. The typed read and write methods hold the format, while the overridden read
 * and write only cast and delegate, so the two typed methods must change together.
 */
package app.cluster2;

import com.esotericsoftware.kryo.Kryo;
import com.esotericsoftware.kryo.Serializer;
import com.esotericsoftware.kryo.io.Input;
import com.esotericsoftware.kryo.io.Output;
import com.google.common.collect.ImmutableMap;
import com.hivemq.extension.sdk.api.annotations.NotNull;
import com.hivemq.extension.sdk.api.services.cluster.messaging.parameter.BroadcastMode;

import cluster.BroadcastMap;

import java.util.Map;

public class BroadcastMapSerializer extends Serializer {

    public void writeBroadcastMap(@NotNull final Kryo kryo, @NotNull final Output output, @NotNull final BroadcastMap object) {
        final Map<String, String> values = object.get();
        // The count comes first so the reader knows how many string pairs follow; an empty map
        // writes just 0 and then the mode.
        output.writeInt(values.size());
        for (Map.Entry<String, String> entry : values.entrySet()) {
            output.writeString(entry.getKey());
            output.writeString(entry.getValue());
        }
        // The mode is written as its enum ordinal, after all entries.
        output.writeInt(object.getBroadcastMode().ordinal());
    }

    @NotNull
    public BroadcastMap readBroadcastMap(@NotNull final Kryo kryo, @NotNull final Input input, @NotNull final Class<BroadcastMap> type) {
        final int numberOfItems = input.readInt();
        final ImmutableMap.Builder<String, String> builder = new ImmutableMap.Builder<>();
        for (int i = 0; i < numberOfItems; i++) {
            // The key is read before the value because Java evaluates arguments left to right,
            // which matches the write order. ImmutableMap.Builder throws at build time if the
            // stream holds the same key twice.
            builder.put(input.readString(), input.readString());
        }
        final int ordinal = input.readInt();
        // forCode turns the stored int back into a BroadcastMode for the new object.
        return new BroadcastMap(builder.build(), BroadcastMode.forCode(ordinal));
    }

    @Override
    @NotNull
    public Object read(@NotNull final Kryo kryo, @NotNull final Input input, @NotNull final Class type) {
        return readBroadcastMap(kryo, input, type);
    }

    @Override
    public void write(@NotNull final Kryo kryo, @NotNull final Output output, @NotNull final Object object) {
        writeBroadcastMap(kryo, output, (BroadcastMap) object);
    }
}
