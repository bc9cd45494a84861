/*
 * Encodes a QueueClearReplicationRequest as client id, shared flag and queue reference, and
 * decodes it by reading the same three fields in that order into a new request.
 */
package app.serialization;

import client.ClientRef;
import com.esotericsoftware.kryo.Kryo;
import com.esotericsoftware.kryo.Serializer;
import com.esotericsoftware.kryo.io.Input;
import com.esotericsoftware.kryo.io.Output;
import com.hivemq.extension.sdk.api.annotations.NotNull;
import replication.queue.QueueClearReplicationRequest;

public class FlaggedRefSerializer extends Serializer<QueueClearReplicationRequest> {

    @Override
    public void write(@NotNull final Kryo kryo, @NotNull final Output output, final QueueClearReplicationRequest object) {
        writeItem(kryo, output, object);
    }

    @Override
    public @NotNull QueueClearReplicationRequest read(@NotNull final Kryo kryo, final @NotNull Input input, final @NotNull Class<QueueClearReplicationRequest> type) {
        return readItem(kryo, input, type);
    }

    /**
     * The queue reference is written without class or null marker, so it must be non-null, and the
     * reader supplies ClientRef.class.
     */
    public void writeItem(@NotNull final Kryo kryo, @NotNull final Output output, @NotNull final QueueClearReplicationRequest replaceAction) {

        //Client
        output.writeString(replaceAction.getClientId());

        //Boolean
        output.writeBoolean(replaceAction.isShared());

        //ref
        kryo.writeObject(output, replaceAction.getQueue());

    }


    /**
     * Read order must match writeItem exactly; swapping fields shifts every later read.
     */
    public @NotNull QueueClearReplicationRequest readItem(@NotNull final Kryo kryo, @NotNull final Input input, @NotNull final Class<QueueClearReplicationRequest> type) {

        //Client
        final String clientId = input.readString();

        //Boolean
        final boolean shared = input.readBoolean();

        //ref
        final ClientRef queue = kryo.readObject(input, ClientRef.class);


        return new QueueClearReplicationRequest(clientId, shared, queue);

    }
}
