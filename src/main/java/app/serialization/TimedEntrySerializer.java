/*
 * Encodes a QueueRemovePublishReplicationRequest for Kryo from its fields: client id, shared flag,
 * topic, QoS, packet id, timestamp and queue reference. readItem reads the same fields in the same
 * order into a new request. write and read only forward to the item methods.
 */
package app.serialization;

import client.ClientRef;
import com.esotericsoftware.kryo.Kryo;
import com.esotericsoftware.kryo.Serializer;
import com.esotericsoftware.kryo.io.Input;
import com.esotericsoftware.kryo.io.Output;
import com.hivemq.extension.sdk.api.annotations.NotNull;
import qos.Qos;
import replication.queue.QueueRemovePublishReplicationRequest;

public class TimedEntrySerializer extends Serializer<QueueRemovePublishReplicationRequest> {

    @Override
    public void write(@NotNull final Kryo kryo, @NotNull final Output output, QueueRemovePublishReplicationRequest object) {
        writeItem(kryo, output, object);
    }

    @Override
    public @NotNull QueueRemovePublishReplicationRequest read(@NotNull final Kryo kryo, @NotNull final Input input, @NotNull final Class<QueueRemovePublishReplicationRequest> type) {
        return readItem(kryo, input, type);
    }


    /**
     * Reads the request's fields directly, not through getters. The packet id is written as an
     * eight-byte long, and so is the timestamp. QoS and the queue reference go through
     * kryo.writeObject without class or null marker, so both must be non-null.
     */
    public void writeItem(@NotNull final Kryo kryo, @NotNull final Output output, @NotNull final QueueRemovePublishReplicationRequest replaceAction) {

        //Client
        output.writeString(replaceAction.clientId);

        //Boolean
        output.writeBoolean(replaceAction.shared);

        //Topic
        output.writeString(replaceAction.topic);

        //Qos
        kryo.writeObject(output, replaceAction.context);

        //PacketId
        output.writeLong(replaceAction.packetId);

        //Timestamp
        output.writeLong(replaceAction.timestamp);

        //ref
        kryo.writeObject(output, replaceAction.queue);

    }


    /**
     * Order and widths must match writeItem. Reading the packet id with readInt, for example,
     * would shift the timestamp and the reference.
     */
    public @NotNull QueueRemovePublishReplicationRequest readItem(@NotNull final Kryo kryo, @NotNull final Input input, @NotNull final Class<QueueRemovePublishReplicationRequest> type) {

        //Client
        final String clientId = input.readString();

        //Boolean
        final boolean shared = input.readBoolean();

        //Topic
        final String topic = input.readString();

        //Qos
        final Qos context = kryo.readObject(input, Qos.class);

        //PacketId
        final long packetId = input.readLong();

        //Timestamp
        final long timestamp = input.readLong();

        //ref
        final ClientRef queue = kryo.readObject(input, ClientRef.class);

        return new QueueRemovePublishReplicationRequest(clientId, shared, topic, context, packetId, timestamp, queue);

    }
}
