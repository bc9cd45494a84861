/*
 * Encodes a QueueSharedRemoveRequest as two strings, client id then topic, and reads them back in
 * that order into a new request.
 */
package app.serialization;

import com.esotericsoftware.kryo.Kryo;
import com.esotericsoftware.kryo.Serializer;
import com.esotericsoftware.kryo.io.Input;
import com.esotericsoftware.kryo.io.Output;
import com.hivemq.extension.sdk.api.annotations.NotNull;
import replication.queue.QueueSharedRemoveRequest;

public class PlainPairSerializer extends Serializer<QueueSharedRemoveRequest> {

    @Override
    public void write(@NotNull final Kryo kryo, @NotNull final Output output, final QueueSharedRemoveRequest object) {
        writeItem(kryo, output, object);
    }

    @Override
    public @NotNull QueueSharedRemoveRequest read(@NotNull final Kryo kryo, @NotNull final Input input, @NotNull final Class<QueueSharedRemoveRequest> type) {
        return readItem(kryo, input, type);
    }

    /**
     * Only the two strings are written; there is no queue reference or length header beyond what
     * writeString adds.
     */
    public void writeItem(@NotNull final Kryo kryo, @NotNull final Output output, @NotNull final QueueSharedRemoveRequest replaceAction) {
        //clientId
        output.writeString(replaceAction.getClientId());

        //topic
        output.writeString(replaceAction.getTopic());

    }


    /**
     * Read order must match writeItem, because both fields are strings and a swap would still
     * decode, just into the wrong fields.
     */
    public @NotNull QueueSharedRemoveRequest readItem(@NotNull final Kryo kryo, @NotNull final Input input, @NotNull final Class<QueueSharedRemoveRequest> type) {
        //clientId
        final String clientId = input.readString();

        //topic
        final String topic = input.readString();

        return new QueueSharedRemoveRequest(clientId, topic);

    }
}
