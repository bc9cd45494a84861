/*
 * Turns GroupMetrics into five longs and back, for Kryo, in the same order both ways.
 */
package droppedcodec;

import com.esotericsoftware.kryo.Kryo;
import com.esotericsoftware.kryo.Serializer;
import com.esotericsoftware.kryo.io.Input;
import com.esotericsoftware.kryo.io.Output;
import com.hivemq.extension.sdk.api.annotations.NotNull;
import minetra.GroupMetrics;

/**
 * Kryo serializer for GroupMetrics: the three shared drop counts, then start time and last update.
 */
public class GroupMetricsSerializer extends Serializer<GroupMetrics> {

    @Override
    public void write(@NotNull final Kryo kryo, @NotNull final Output output, @NotNull final GroupMetrics metrics) {
        // Each writeLong takes a fixed 8 bytes, so a record is 40 bytes.
        output.writeLong(metrics.getSharedInternalErrorCount());
        output.writeLong(metrics.getSharedClientQueueFullCount());
        output.writeLong(metrics.getSharedQos0MemoryExceededCount());
        output.writeLong(metrics.getStartTime());
        output.writeLong(metrics.getLastUpdated());
    }

    @Override
    public @NotNull GroupMetrics read(@NotNull final Kryo kryo, @NotNull final Input input, @NotNull final Class<GroupMetrics> type) {
        // Reads in exactly write's order; the wire carries no field names, so any mismatch shifts
        // values into the wrong fields.
        final GroupMetrics metrics = new GroupMetrics();
        metrics.setSharedInternalErrorCount(input.readLong());
        metrics.setSharedClientQueueFullCount(input.readLong());
        metrics.setSharedQos0MemoryExceededCount(input.readLong());
        metrics.setStartTime(input.readLong());
        metrics.setLastUpdated(input.readLong());
        return metrics;
    }
}
