/*
 * Kryo serializer for ClientEventsAddRequest that writes the bucket, timestamp, payload length and
 * payload bytes in that order, and reads them back in the same order.
 */
package app.clientevents;

import com.esotericsoftware.kryo.Kryo;
import com.esotericsoftware.kryo.Serializer;
import com.esotericsoftware.kryo.io.Input;
import com.esotericsoftware.kryo.io.Output;
import com.hivemq.extension.sdk.api.annotations.NotNull;

public class ClientEventsAddRequestSerializer extends Serializer {

    public void writeRequest(
            @NotNull final Kryo kryo,
            @NotNull final Output output,
            @NotNull final ClientEventsAddRequest request) {
        output.writeInt(request.bucket);
        output.writeLong(request.timestamp);
        // The length prefix tells readRequest how many payload bytes follow; an empty payload
        // writes just a zero length.
        output.writeInt(request.payload.length);
        output.writeBytes(request.payload);
    }

    public @NotNull ClientEventsAddRequest readRequest(
            @NotNull final Kryo kryo,
            @NotNull final Input input,
            @NotNull final Class<ClientEventsAddRequest> type) {
        final int bucket = input.readInt();
        final long timestamp = input.readLong();
        // The length int is read before the bytes, mirroring writeRequest.
        final byte[] payload = input.readBytes(input.readInt());
        return new ClientEventsAddRequest(bucket, timestamp, payload);
    }

    @Override
    public @NotNull Object read(@NotNull final Kryo kryo, @NotNull final Input input, @NotNull final Class type) {
        // The raw Class is passed on unchecked, and it is not used when building the request.
        return readRequest(kryo, input, type);
    }

    @Override
    public void write(@NotNull final Kryo kryo, @NotNull final Output output, @NotNull final Object object) {
        writeRequest(kryo, output, (ClientEventsAddRequest) object);
    }
}
