/*
 * Turns ClientMetrics into a fixed sequence of eight longs and back, for Kryo. write and read must
 * visit the fields in the same order, because nothing on the wire names them.
 */
package droppedcodec;

import com.esotericsoftware.kryo.Kryo;
import com.esotericsoftware.kryo.Serializer;
import com.esotericsoftware.kryo.io.Input;
import com.esotericsoftware.kryo.io.Output;
import com.hivemq.extension.sdk.api.annotations.NotNull;
import minetra.ClientMetrics;

/**
 * Kryo serializer for ClientMetrics: the six drop counts, then start time and last update.
 */
public class ClientMetricsSerializer extends Serializer<ClientMetrics> {

    @Override
    public void write(@NotNull final Kryo kryo, @NotNull final Output output, @NotNull final ClientMetrics metrics) {
        // writeLong takes a fixed 8 bytes, so every record is 64 bytes.
        output.writeLong(metrics.getInternalErrorCount());
        output.writeLong(metrics.getClientQueueFullCount());
        output.writeLong(metrics.getExtensionPreventedCount());
        output.writeLong(metrics.getQos0MemoryExceededCount());
        output.writeLong(metrics.getQos0ChannelNotWritableCount());
        output.writeLong(metrics.getMaxPacketSizeExceededCount());
        output.writeLong(metrics.getStartTime());
        output.writeLong(metrics.getLastUpdated());
    }

    @Override
    public @NotNull ClientMetrics read(@NotNull final Kryo kryo, @NotNull final Input input, @NotNull final Class<ClientMetrics> type) {
        // Fills a new instance field by field in the order write produced them; swapping two lines
        // in only one of the methods silently moves values between fields.
        final ClientMetrics metrics = new ClientMetrics();
        metrics.setInternalErrorCount(input.readLong());
        metrics.setClientQueueFullCount(input.readLong());
        metrics.setExtensionPreventedCount(input.readLong());
        metrics.setQos0MemoryExceededCount(input.readLong());
        metrics.setQos0ChannelNotWritableCount(input.readLong());
        metrics.setMaxPacketSizeExceededCount(input.readLong());
        // Start time and last update come after the six counts here exactly as in write.
        metrics.setStartTime(input.readLong());
        metrics.setLastUpdated(input.readLong());
        return metrics;
    }
}
