/*
 * Writes a QueueRemoveAllQos0MessageReplicationRequest as client id string, shared flag and queue
 * reference. readItem rebuilds a new request by reading those three fields in that order. write
 * and read only delegate to the item methods.
 */
package app.serialization;

import client.ClientRef;
import com.esotericsoftware.kryo.Kryo;
import com.esotericsoftware.kryo.Serializer;
import com.esotericsoftware.kryo.io.Input;
import com.esotericsoftware.kryo.io.Output;
import com.hivemq.extension.sdk.api.annotations.NotNull;
import replication.queue.QueueRemoveAllQos0MessageReplicationRequest;

public class FlaggedObjectSerializer extends Serializer<QueueRemoveAllQos0MessageReplicationRequest> {
    @Override
    public void write(@NotNull final Kryo kryo, @NotNull final Output output, final QueueRemoveAllQos0MessageReplicationRequest object) {
        writeItem(kryo, output, object);
    }

    @Override
    public @NotNull QueueRemoveAllQos0MessageReplicationRequest read(@NotNull final Kryo kryo, @NotNull final Input input, @NotNull final Class<QueueRemoveAllQos0MessageReplicationRequest> type) {
        return readItem(kryo, input, type);
    }

    /**
     * kryo.writeObject records neither the class nor a null marker, so the queue reference must be
     * present, and readItem must read it as ClientRef.
     */
    public void writeItem(@NotNull final Kryo kryo, @NotNull final Output output, @NotNull final QueueRemoveAllQos0MessageReplicationRequest replaceAction) {

        //Client
        output.writeString(replaceAction.getClientId());

        //Boolean
        output.writeBoolean(replaceAction.isShared());

        //ref
        kryo.writeObject(output, replaceAction.getQueue());

    }


    /**
     * The type argument is unused; kryo is needed only to read the queue reference.
     */
    public @NotNull QueueRemoveAllQos0MessageReplicationRequest readItem(@NotNull final Kryo kryo, @NotNull final Input input, @NotNull final Class<QueueRemoveAllQos0MessageReplicationRequest> type) {

        //Client
        final String clientId = input.readString();

        //Boolean
        final boolean shared = input.readBoolean();

        //ref
        final ClientRef queue = kryo.readObject(input, ClientRef.class);

        return new QueueRemoveAllQos0MessageReplicationRequest(clientId, shared, queue);

    }
}
