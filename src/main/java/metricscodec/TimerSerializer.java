package metricscodec;

import com.codahale.metrics.Timer;
import com.esotericsoftware.kryo.Kryo;
import com.esotericsoftware.kryo.Serializer;
import com.esotericsoftware.kryo.io.Input;
import com.esotericsoftware.kryo.io.Output;
import com.hivemq.extension.sdk.api.annotations.NotNull;

import java.util.concurrent.TimeUnit;

/**
 * Kryo serializer for a metrics Timer: the durations (nanoseconds) of its current snapshot, which
 * the receiver records in a new timer.
 */
public class TimerSerializer extends Serializer<Timer> {

    @Override
    public void write(@NotNull final Kryo kryo, @NotNull final Output output, @NotNull final Timer timer) {
        MetricValues.write(output, timer.getSnapshot().getValues());
    }

    @Override
    public @NotNull Timer read(@NotNull final Kryo kryo, @NotNull final Input input, @NotNull final Class<Timer> type) {
        final Timer timer = new Timer();
        for (final long value : MetricValues.read(input)) {
            timer.update(value, TimeUnit.NANOSECONDS);
        }
        return timer;
    }
}
