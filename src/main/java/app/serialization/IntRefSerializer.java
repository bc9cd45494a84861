/*
 * Encodes a QueueRemoveReplicationRequest as client id, packet id, topic and queue reference.
 * readItem reads the same four fields in that order to build a new request.
 */
package app.serialization;

import client.ClientRef;
import com.esotericsoftware.kryo.Kryo;
import com.esotericsoftware.kryo.Serializer;
import com.esotericsoftware.kryo.io.Input;
import com.esotericsoftware.kryo.io.Output;
import com.hivemq.extension.sdk.api.annotations.NotNull;
import replication.queue.QueueRemoveReplicationRequest;

public class IntRefSerializer extends Serializer<QueueRemoveReplicationRequest> {

    @Override
    public void write(@NotNull final Kryo kryo, @NotNull final Output output, final QueueRemoveReplicationRequest object) {
        writeItem(kryo, output, object);
    }

    @Override
    public @NotNull QueueRemoveReplicationRequest read(@NotNull final Kryo kryo, @NotNull final Input input, @NotNull final Class<QueueRemoveReplicationRequest> type) {
        return readItem(kryo, input, type);
    }

    /**
     * The packet id is a fixed four-byte int from writeInt. The queue reference is written without
     * class or null marker, so it must be non-null.
     */
    public void writeItem(@NotNull final Kryo kryo, @NotNull final Output output, @NotNull final QueueRemoveReplicationRequest replaceAction) {
        //clientId
        output.writeString(replaceAction.getClientId());

        //packetId
        output.writeInt(replaceAction.getPacketId());

        //topic
        output.writeString(replaceAction.getTopic());

        //ref
        kryo.writeObject(output, replaceAction.getQueue());

    }


    /**
     * Must read in writeItem's order, with readInt for the four-byte packet id and ClientRef.class
     * for the reference.
     */
    public @NotNull QueueRemoveReplicationRequest readItem(@NotNull final Kryo kryo, @NotNull final Input input, @NotNull final Class<QueueRemoveReplicationRequest> type) {
        //clientId
        final String clientId = input.readString();

        //packetId
        final int packetId = input.readInt();

        //topic
        final String topic = input.readString();

        //ref
        final ClientRef queue = kryo.readObject(input, ClientRef.class);

        return new QueueRemoveReplicationRequest(clientId, packetId, topic, queue);

    }
}
