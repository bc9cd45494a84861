/*
 * Kryo serializer that writes a ClientEventsGetRequest as one string and two longs, and reads them
 * back in the same order.
 */
package clientevents;

import app.clientevents.ClientEventsGetRequest;
import com.esotericsoftware.kryo.Kryo;
import com.esotericsoftware.kryo.Serializer;
import com.esotericsoftware.kryo.io.Input;
import com.esotericsoftware.kryo.io.Output;
import com.hivemq.extension.sdk.api.annotations.NotNull;

/**
 * Kryo serializer for ClientEventsGetRequest. Wire order: client id, from, until.
 */
public class ClientEventsGetRequestSerializer extends Serializer<ClientEventsGetRequest> {

    @Override
    public void write(@NotNull final Kryo kryo, @NotNull final Output output, @NotNull final ClientEventsGetRequest request) {
        // These three writes must stay in the same order as the three reads in read; swapping from
        // and until here would swap the bounds on the receiving side.
        output.writeString(request.clientId);
        // writeLong without a variable-length flag writes eight bytes each.
        output.writeLong(request.from);
        output.writeLong(request.until);
    }

    @Override
    public @NotNull ClientEventsGetRequest read(@NotNull final Kryo kryo, @NotNull final Input input, @NotNull final Class<ClientEventsGetRequest> type) {
        final String clientId = input.readString();
        final long from = input.readLong();
        final long until = input.readLong();
        return new ClientEventsGetRequest(clientId, from, until);
    }
}
