/*
 * Stores an IntValueHolder's value as one fixed four-byte int and reads it back into a new holder.
 * The Kryo read and write overrides only cast and delegate to writeCounter and readCounter.
 */
package app.serialization;

import com.esotericsoftware.kryo.Kryo;
import com.esotericsoftware.kryo.Serializer;
import com.esotericsoftware.kryo.io.Input;
import com.esotericsoftware.kryo.io.Output;
import com.hivemq.extension.sdk.api.annotations.NotNull;
import replication.queue.IntValueHolder;

public class CounterSerializer extends Serializer {

    public CounterSerializer() {
    }

    public void writeCounter(final @NotNull Kryo kryo, final @NotNull Output output, final @NotNull IntValueHolder packet) {
        // writeInt uses four bytes for every value, negatives included. No trailing length
        // follows, so readCounter reads exactly four bytes.
        output.writeInt(packet.getValue());
    }

    public @NotNull IntValueHolder readCounter(final @NotNull Kryo kryo, final @NotNull Input input, final @NotNull Class<IntValueHolder> holder) {
        var value = input.readInt();
        return new IntValueHolder(value);
    }

    @Override
    public @NotNull
    Object read(final @NotNull Kryo kryo, final @NotNull Input input, final @NotNull Class type) {
        return readCounter(kryo, input, type);
    }

    @Override
    public void write(final @NotNull Kryo kryo, final @NotNull Output output, final @NotNull Object object) {
        writeCounter(kryo, output, (IntValueHolder) object);
    }
}
