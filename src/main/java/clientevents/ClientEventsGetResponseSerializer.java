/*
 * Encodes a ClientEventsGetResponse with the bucket helpers of ClientEventsResponseSerializer and
 * then the next timestamp, so both response types have one wire layout.
 */
package clientevents;

import app.clientevents.ClientEventsGetResponse;
import com.esotericsoftware.kryo.Kryo;
import com.esotericsoftware.kryo.Serializer;
import com.esotericsoftware.kryo.io.Input;
import com.esotericsoftware.kryo.io.Output;
import com.hivemq.extension.sdk.api.annotations.NotNull;

/**
 * Kryo serializer for ClientEventsGetResponse, in the same layout as ClientEventsResponseSerializer.
 */
public class ClientEventsGetResponseSerializer extends Serializer<ClientEventsGetResponse> {

    @Override
    public void write(@NotNull final Kryo kryo, @NotNull final Output output, @NotNull final ClientEventsGetResponse response) {
        ClientEventsResponseSerializer.writeBuckets(output, response.buckets);
        output.writeLong(response.nextTimestamp);
    }

    @Override
    public @NotNull ClientEventsGetResponse read(@NotNull final Kryo kryo, @NotNull final Input input, @NotNull final Class<ClientEventsGetResponse> type) {
        // Java evaluates constructor arguments left to right, so the buckets are read before the
        // trailing long, the order write used.
        return new ClientEventsGetResponse(ClientEventsResponseSerializer.readBuckets(input), input.readLong());
    }
}
