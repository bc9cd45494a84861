/*
 * Encodes a QueueInFlightMarkerRemoveRequest as two strings, client id then marker id, and reads
 * them back in that order into a new request.
 */
package app.serialization;

import com.esotericsoftware.kryo.Kryo;
import com.esotericsoftware.kryo.Serializer;
import com.esotericsoftware.kryo.io.Input;
import com.esotericsoftware.kryo.io.Output;
import com.hivemq.extension.sdk.api.annotations.NotNull;
import replication.queue.QueueInFlightMarkerRemoveRequest;

public class StringPairSerializer extends Serializer<QueueInFlightMarkerRemoveRequest> {

    /**
     * Holds no fields, so every call depends only on its arguments.
     */
    public StringPairSerializer() {

    }

    @Override
    public void write(@NotNull final Kryo kryo, @NotNull final Output output, final QueueInFlightMarkerRemoveRequest object) {
        writeItem(kryo, output, object);
    }

    @Override
    public @NotNull QueueInFlightMarkerRemoveRequest read(@NotNull final Kryo kryo, @NotNull final Input input, @NotNull final Class<QueueInFlightMarkerRemoveRequest> type) {
        return readItem(kryo, input, type);
    }

    /**
     * Only these two strings are written, and readItem must read exactly two in the same order.
     */
    public void writeItem(@NotNull final Kryo kryo, @NotNull final Output output, @NotNull final QueueInFlightMarkerRemoveRequest replaceAction) {

        //Client
        output.writeString(replaceAction.getClientId());

        //Marker
        output.writeString(replaceAction.getMarkerId());

    }


    /**
     * kryo and type are unused; both values come straight from the Input.
     */
    public @NotNull QueueInFlightMarkerRemoveRequest readItem(@NotNull final Kryo kryo, @NotNull final Input input, @NotNull final Class<QueueInFlightMarkerRemoveRequest> type) {

        //Client
        final String clientId = input.readString();

        //Marker
        final String marker = input.readString();


        return new QueueInFlightMarkerRemoveRequest(clientId, marker);

    }
}
