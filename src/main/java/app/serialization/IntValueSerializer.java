/*
 * Encodes a QueueRemoveRequest as its client id string and four-byte packet id, and reads them
 * back in that order into a new request.
 */
package app.serialization;

import com.esotericsoftware.kryo.Kryo;
import com.esotericsoftware.kryo.Serializer;
import com.esotericsoftware.kryo.io.Input;
import com.esotericsoftware.kryo.io.Output;
import com.hivemq.extension.sdk.api.annotations.NotNull;
import replication.queue.QueueRemoveRequest;

public class IntValueSerializer extends Serializer<QueueRemoveRequest> {

    @Override
    public void write(@NotNull final Kryo kryo, @NotNull final Output output, final QueueRemoveRequest object) {
        writeItem(kryo, output, object);
    }

    @Override
    public @NotNull QueueRemoveRequest read(@NotNull final Kryo kryo, @NotNull final Input input, @NotNull final Class<QueueRemoveRequest> type) {
        return readItem(kryo, input, type);
    }

    /**
     * No queue reference or other field is written, so the record ends after the packet id.
     */
    public void writeItem(@NotNull final Kryo kryo, @NotNull final Output output, @NotNull final QueueRemoveRequest handOffAction) {
        //Client
        output.writeString(handOffAction.getClientId());

        //PacketId
        output.writeInt(handOffAction.getPacketId());

    }


    /**
     * Both kryo and type are unused; everything is read directly from the Input.
     */
    public @NotNull QueueRemoveRequest readItem(@NotNull final Kryo kryo, @NotNull final Input input, @NotNull final Class<QueueRemoveRequest> type) {

        //Client
        final String clientId = input.readString();

        //PacketId
        final int packetId = input.readInt();

        return new QueueRemoveRequest(clientId, packetId);

    }
}
