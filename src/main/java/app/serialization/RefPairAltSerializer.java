/*
 * Encodes a QueueSharedRemoveReplicationRequest as client id, topic and queue reference, and reads
 * those three fields back in the same order into a new request.
 */
package app.serialization;

import client.ClientRef;
import com.esotericsoftware.kryo.Kryo;
import com.esotericsoftware.kryo.Serializer;
import com.esotericsoftware.kryo.io.Input;
import com.esotericsoftware.kryo.io.Output;
import com.hivemq.extension.sdk.api.annotations.NotNull;
import replication.queue.QueueSharedRemoveReplicationRequest;

public class RefPairAltSerializer extends Serializer<QueueSharedRemoveReplicationRequest> {

    @Override
    public void write(@NotNull final Kryo kryo, @NotNull final Output output, final QueueSharedRemoveReplicationRequest object) {
        writeItem(kryo, output, object);
    }

    @Override
    public @NotNull QueueSharedRemoveReplicationRequest read(@NotNull final Kryo kryo, @NotNull final Input input, @NotNull final Class<QueueSharedRemoveReplicationRequest> type) {
        return readItem(kryo, input, type);
    }

    /**
     * The queue reference goes through kryo.writeObject, with no class or null marker, so it must
     * be non-null.
     */
    public void writeItem(@NotNull final Kryo kryo, @NotNull final Output output, @NotNull final QueueSharedRemoveReplicationRequest replaceAction) {
        //clientId
        output.writeString(replaceAction.getClientId());

        //topic
        output.writeString(replaceAction.getTopic());

        //ref
        kryo.writeObject(output, replaceAction.getQueue());

    }


    /**
     * Both strings come first and in writeItem's order; the reference is then read as ClientRef.
     */
    public @NotNull QueueSharedRemoveReplicationRequest readItem(@NotNull final Kryo kryo, @NotNull final Input input, @NotNull final Class<QueueSharedRemoveReplicationRequest> type) {

        //clientId
        final String clientId = input.readString();

        //topic
        final String topic = input.readString();

        //ref
        final ClientRef queue = kryo.readObject(input, ClientRef.class);

        return new QueueSharedRemoveReplicationRequest(clientId, topic, queue);

    }
}
