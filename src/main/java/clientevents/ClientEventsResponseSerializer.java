/*
 * Kryo serializer for EventsResult, and the owner of the package-private bucket helpers that
 * ClientEventsGetResponseSerializer reuses. writeBuckets and readBuckets must mirror each other
 * field for field, because the stream has no markers: a wrong read shifts every later value.
 */
package clientevents;

import app.clientevents.ClientEventsGetResponse;
import app.clientevents.EventsResult;
import com.esotericsoftware.kryo.Kryo;
import com.esotericsoftware.kryo.Serializer;
import com.esotericsoftware.kryo.io.Input;
import com.esotericsoftware.kryo.io.Output;
import com.hivemq.extension.sdk.api.annotations.NotNull;

import java.util.ArrayList;
import java.util.List;

/**
 * Kryo serializer for the EventsResult a node replies to a ClientEventsGetRequest. Wire order:
 * bucket count, each bucket's time frame and data (length-prefixed), then the next timestamp.
 */
public class ClientEventsResponseSerializer extends Serializer<EventsResult> {

    @Override
    public void write(@NotNull final Kryo kryo, @NotNull final Output output, @NotNull final EventsResult result) {
        writeBuckets(output, result.buckets);
        output.writeLong(result.nextTimestamp);
    }

    @Override
    public @NotNull EventsResult read(@NotNull final Kryo kryo, @NotNull final Input input, @NotNull final Class<EventsResult> type) {
        final List<ClientEventsGetResponse.ClientEventBucket> buckets = readBuckets(input);
        return new EventsResult(buckets, input.readLong());
    }

    static void writeBuckets(@NotNull final Output output, @NotNull final List<ClientEventsGetResponse.ClientEventBucket> buckets) {
        // The true flag writes the count as a variable-length positive int, so small counts take
        // one byte; readBuckets must read it with the same flag.
        output.writeInt(buckets.size(), true);
        for (final ClientEventsGetResponse.ClientEventBucket bucket : buckets) {
            output.writeLong(bucket.timeFrame);
            // The length prefix tells the reader how many bytes to take: a 3-byte bucket becomes
            // its time frame, the length 3, then the 3 bytes.
            output.writeInt(bucket.data.length, true);
            output.writeBytes(bucket.data);
        }
    }

    static @NotNull List<ClientEventsGetResponse.ClientEventBucket> readBuckets(@NotNull final Input input) {
        final int size = input.readInt(true);
        // The list is presized to the count just read.
        final List<ClientEventsGetResponse.ClientEventBucket> buckets = new ArrayList<>(size);
        for (int i = 0; i < size; i++) {
            final long timeFrame = input.readLong();
            // The inner readInt(true) runs first, then readBytes takes exactly that many bytes;
            // the time frame was read before them, as writeBuckets wrote it.
            buckets.add(new ClientEventsGetResponse.ClientEventBucket(timeFrame, input.readBytes(input.readInt(true))));
        }
        return buckets;
    }
}
