/*
 * Encodes a QueueRemoveInFlightMarkerReplicationRequest as client id, topic and queue reference,
 * and decodes by reading those fields in the same order into a new request.
 */
package app.serialization;

import client.ClientRef;
import com.esotericsoftware.kryo.Kryo;
import com.esotericsoftware.kryo.Serializer;
import com.esotericsoftware.kryo.io.Input;
import com.esotericsoftware.kryo.io.Output;
import com.hivemq.extension.sdk.api.annotations.NotNull;
import replication.queue.QueueRemoveInFlightMarkerReplicationRequest;

public class RefPairSerializer extends Serializer<QueueRemoveInFlightMarkerReplicationRequest> {

    @Override
    public void write(@NotNull final Kryo kryo, @NotNull final Output output, final QueueRemoveInFlightMarkerReplicationRequest object) {
        writeItem(kryo, output, object);
    }

    @Override
    public @NotNull QueueRemoveInFlightMarkerReplicationRequest read(@NotNull final Kryo kryo, @NotNull final Input input, @NotNull final Class<QueueRemoveInFlightMarkerReplicationRequest> type) {
        return readItem(kryo, input, type);
    }

    /**
     * The queue reference has no null marker, so it must be non-null. The reader relies on the two
     * strings preceding it in this order.
     */
    public void writeItem(@NotNull final Kryo kryo, @NotNull final Output output, @NotNull final QueueRemoveInFlightMarkerReplicationRequest replaceAction) {
        //clientId
        output.writeString(replaceAction.getClientId());

        //topic
        output.writeString(replaceAction.getTopic());

        //ref
        kryo.writeObject(output, replaceAction.getQueue());

    }


    /**
     * Reads client id, then topic, then the reference as ClientRef. Swapping the two strings would
     * still decode, but into the wrong fields.
     */
    public @NotNull QueueRemoveInFlightMarkerReplicationRequest readItem(@NotNull final Kryo kryo, @NotNull final Input input, @NotNull final Class<QueueRemoveInFlightMarkerReplicationRequest> type) {
        //clientId
        final String clientId = input.readString();

        //topic
        final String topic = input.readString();

        //ref
        final ClientRef queue = kryo.readObject(input, ClientRef.class);

        return new QueueRemoveInFlightMarkerReplicationRequest(clientId, topic, queue);

    }
}
