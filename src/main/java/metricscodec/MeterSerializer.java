package metricscodec;

import com.codahale.metrics.Meter;
import com.esotericsoftware.kryo.Kryo;
import com.esotericsoftware.kryo.Serializer;
import com.esotericsoftware.kryo.io.Input;
import com.esotericsoftware.kryo.io.Output;
import com.hivemq.extension.sdk.api.annotations.NotNull;

/**
 * Kryo serializer for a metrics Meter: its count. The rates are the receiver's own, from the time
 * the count was marked there.
 */
public class MeterSerializer extends Serializer<Meter> {

    @Override
    public void write(@NotNull final Kryo kryo, @NotNull final Output output, @NotNull final Meter meter) {
        output.writeLong(meter.getCount());
    }

    @Override
    public @NotNull Meter read(@NotNull final Kryo kryo, @NotNull final Input input, @NotNull final Class<Meter> type) {
        final Meter meter = new Meter();
        meter.mark(input.readLong());
        return meter;
    }
}
