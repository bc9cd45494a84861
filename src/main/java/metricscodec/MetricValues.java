package metricscodec;

import com.esotericsoftware.kryo.io.Input;
import com.esotericsoftware.kryo.io.Output;
import com.hivemq.extension.sdk.api.annotations.NotNull;

/**
 * The sampled values of a histogram or timer snapshot on the wire: a count, then the values.
 */
final class MetricValues {

    private MetricValues() {
    }

    static void write(@NotNull final Output output, final long @NotNull [] values) {
        output.writeInt(values.length, true);
        output.writeLongs(values);
    }

    static long @NotNull [] read(@NotNull final Input input) {
        return input.readLongs(input.readInt(true));
    }
}
