/*
 * Writes a Counter as its single long count with Kryo and, on read, rebuilds it as a new Counter
 * raised by that count.
 */
package metricscodec;

import com.codahale.metrics.Counter;
import com.esotericsoftware.kryo.Kryo;
import com.esotericsoftware.kryo.Serializer;
import com.esotericsoftware.kryo.io.Input;
import com.esotericsoftware.kryo.io.Output;
import com.hivemq.extension.sdk.api.annotations.NotNull;

/**
 * Kryo serializer for a metrics Counter: its count.
 */
public class CounterMetricSerializer extends Serializer<Counter> {

    @Override
    public void write(@NotNull final Kryo kryo, @NotNull final Output output, @NotNull final Counter counter) {
        output.writeLong(counter.getCount());
    }

    @Override
    public @NotNull Counter read(@NotNull final Kryo kryo, @NotNull final Input input, @NotNull final Class<Counter> type) {
        final Counter counter = new Counter();
        // A new Counter starts at zero, so inc by the read value restores the count exactly, a
        // negative count included.
        counter.inc(input.readLong());
        return counter;
    }
}
