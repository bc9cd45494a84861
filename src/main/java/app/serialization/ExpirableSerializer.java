/*
 * Serializes a QueuePubrelReplicationRequest for Kryo as client id, packet id, topic and queue
 * reference. These are followed by three nullable values: retained flag, timestamp and sequence
 * number. readItem reads the same fields in the same order. When no buffered bytes follow the
 * queue reference, it returns early with all three nullable values set to null, so records that
 * stop there still decode.
 */
package app.serialization;

import client.ClientRef;
import com.esotericsoftware.kryo.Kryo;
import com.esotericsoftware.kryo.Serializer;
import com.esotericsoftware.kryo.io.Input;
import com.esotericsoftware.kryo.io.Output;
import com.hivemq.extension.sdk.api.annotations.NotNull;
import replication.queue.QueuePubrelReplicationRequest;

public class ExpirableSerializer extends Serializer<QueuePubrelReplicationRequest> {

    @Override
    public void write(@NotNull final Kryo kryo, @NotNull final Output output, final QueuePubrelReplicationRequest object) {
        writeItem(kryo, output, object);
    }

    @Override
    public @NotNull QueuePubrelReplicationRequest read(@NotNull final Kryo kryo, @NotNull final Input input, @NotNull final Class<QueuePubrelReplicationRequest> type) {
        return readItem(kryo, input, type);
    }

    /**
     * Field order fixes the wire format, and readItem must mirror it. The packet id is a fixed
     * four-byte int. The queue reference is written without its class, so the reader names
     * ClientRef.class.
     */
    public void writeItem(@NotNull final Kryo kryo, @NotNull final Output output, @NotNull final QueuePubrelReplicationRequest replaceAction) {

        //Client
        output.writeString(replaceAction.getClientId());

        //PacketId
        output.writeInt(replaceAction.getPacketId());

        //Topic
        output.writeString(replaceAction.getTopic());

        //ref
        kryo.writeObject(output, replaceAction.getQueue());

        //retained
        kryo.writeObjectOrNull(output, replaceAction.getRetained(), Boolean.class);

        //Timestamp
        kryo.writeObjectOrNull(output, replaceAction.getTimestamp(), Long.class);

        //SequenceNumber
        kryo.writeObjectOrNull(output, replaceAction.getSequenceNumber(), Long.class);

    }


    public @NotNull QueuePubrelReplicationRequest readItem(@NotNull final Kryo kryo, @NotNull final Input input, @NotNull final Class<QueuePubrelReplicationRequest> type) {

        //Client
        final String clientId = input.readString();

        //PacketId
        final int packetId = input.readInt();

        //Topic
        final String topic = input.readString();

        //ref
        final ClientRef queue = kryo.readObject(input, ClientRef.class);


        // Counts only bytes left in the buffer: zero or fewer after the queue reference means the
        // optional block is treated as absent.
        if (input.limit() - input.position() <= 0) {
            return new QueuePubrelReplicationRequest(clientId, packetId, topic, queue, null, null, null);
        }

        //retain
        final Boolean retain = kryo.readObjectOrNull(input, Boolean.class);

        //Timestamp
        final Long timestamp = kryo.readObjectOrNull(input, Long.class);

        //SequenceNumber
        final Long seqNumber = kryo.readObjectOrNull(input, Long.class);

        // When the block is present, each of the three values can still be null on its own,
        // because writeObjectOrNull records a null marker per field.
        return new QueuePubrelReplicationRequest(clientId, packetId, topic, queue, retain, timestamp, seqNumber);

    }
}
