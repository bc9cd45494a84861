/*
 * Encodes a QueuePubrelRequest as client id, packet id and three nullable values: retained flag,
 * timestamp and sequence number. readItem stops early when the buffer runs out after the packet id
 * or after the retained flag. This lets shorter records decode with the missing values absent.
 */
package app.serialization;

import com.esotericsoftware.kryo.Kryo;
import com.esotericsoftware.kryo.Serializer;
import com.esotericsoftware.kryo.io.Input;
import com.esotericsoftware.kryo.io.Output;
import com.hivemq.extension.sdk.api.annotations.NotNull;
import replication.queue.QueuePubrelRequest;

public class NullableCountSerializer extends Serializer<QueuePubrelRequest> {

    @Override
    public void write(@NotNull final Kryo kryo, @NotNull final Output output, final QueuePubrelRequest object) {
        writeItem(kryo, output, object);
    }

    @Override
    public @NotNull QueuePubrelRequest read(@NotNull final Kryo kryo, @NotNull final Input input, @NotNull final Class<QueuePubrelRequest> type) {
        return readItem(kryo, input, type);
    }

    /**
     * Each nullable value gets its own null marker from writeObjectOrNull, so null fields still
     * take space and keep later fields aligned.
     */
    public void writeItem(@NotNull final Kryo kryo, @NotNull final Output output, @NotNull final QueuePubrelRequest handOffAction) {
        //Client
        output.writeString(handOffAction.getClientId());

        //PacketId
        output.writeInt(handOffAction.getPacketId());

        //retained
        kryo.writeObjectOrNull(output, handOffAction.getRetained(), Boolean.class);

        //Timestamp
        kryo.writeObjectOrNull(output, handOffAction.getTimestamp(), Long.class);

        //SequenceNumber
        kryo.writeObjectOrNull(output, handOffAction.getSequenceNumber(), Long.class);

    }


    public @NotNull QueuePubrelRequest readItem(@NotNull final Kryo kryo, @NotNull final Input input, @NotNull final Class<QueuePubrelRequest> type) {

        //Client
        final String clientId = input.readString();

        //PacketId
        final int packetId = input.readInt();

        // Example: a record ending right after the packet id yields the two-argument request,
        // without reading any optional value.
        if (input.limit() - input.position() <= 0) return new QueuePubrelRequest(clientId, packetId);

        //retain
        final Boolean retain = kryo.readObjectOrNull(input, Boolean.class);

        // If bytes end after the retained flag, timestamp and sequence number are null. There is
        // no check between timestamp and sequence number, so once the timestamp is read the
        // sequence number is read too.
        if (input.limit() - input.position() <= 0) return new QueuePubrelRequest(clientId, packetId, retain, null, null);

        //Timestamp
        final Long timestamp = kryo.readObjectOrNull(input, Long.class);

        //SequenceNumber
        final Long seqNumber = kryo.readObjectOrNull(input, Long.class);

        return new QueuePubrelRequest(clientId, packetId, retain, timestamp, seqNumber);

    }
}
