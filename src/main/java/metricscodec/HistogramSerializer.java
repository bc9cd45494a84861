package metricscodec;

import com.codahale.metrics.Histogram;
import com.codahale.metrics.UniformReservoir;
import com.esotericsoftware.kryo.Kryo;
import com.esotericsoftware.kryo.Serializer;
import com.esotericsoftware.kryo.io.Input;
import com.esotericsoftware.kryo.io.Output;
import com.hivemq.extension.sdk.api.annotations.NotNull;

/**
 * Kryo serializer for a metrics Histogram: the values of its current snapshot, which the receiver
 * adds to a new histogram.
 */
public class HistogramSerializer extends Serializer<Histogram> {

    @Override
    public void write(@NotNull final Kryo kryo, @NotNull final Output output, @NotNull final Histogram histogram) {
        MetricValues.write(output, histogram.getSnapshot().getValues());
    }

    @Override
    public @NotNull Histogram read(@NotNull final Kryo kryo, @NotNull final Input input, @NotNull final Class<Histogram> type) {
        final Histogram histogram = new Histogram(new UniformReservoir());
        for (final long value : MetricValues.read(input)) {
            histogram.update(value);
        }
        return histogram;
    }
}
