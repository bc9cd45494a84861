/*
 * Encodes a QueueAddRequest that holds one message: the client id, the shared flag, the message
 * through MessagePacketSerializer, the retained and persistent flags, and then a trailing length.
 * readSubscriptionFlags reads them back in that order. It builds a new request with a constructor
 * that takes the same order.
 */
package app.serialization;

import codec2.MessagePacketSerializer;
import com.esotericsoftware.kryo.Kryo;
import com.esotericsoftware.kryo.Serializer;
import com.esotericsoftware.kryo.io.Input;
import com.esotericsoftware.kryo.io.Output;
import com.hivemq.extension.sdk.api.annotations.NotNull;
import replication.queue.QueueAddRequest;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class SubscriptionFlagsSerializer extends Serializer {

    private final @NotNull MessagePacketSerializer topicCodec;

    @Inject
    public SubscriptionFlagsSerializer(final @NotNull MessagePacketSerializer topicCodec) {
        this.topicCodec = topicCodec;
    }

    public void writeSubscriptionFlags(final @NotNull Kryo kryo, final @NotNull Output output, final @NotNull QueueAddRequest packet) {
        output.writeString(packet.getClientId());
        output.writeBoolean(packet.isShared());
        topicCodec.writeMessagePacket(packet.getMessage(), output);
        // Retained and persistent are adjacent one-byte booleans. Swapping their order on one side
        // only would raise no error and would silently exchange the two flags.
        output.writeBoolean(packet.isRetained());
        output.writeBoolean(packet.isPersistent());
        output.writeVarInt(0, true);
    }

    public @NotNull QueueAddRequest readSubscriptionFlags(final @NotNull Kryo kryo, final @NotNull Input input, final @NotNull Class<QueueAddRequest> holder) {
        var clientId = input.readString();
        var shared = input.readBoolean();
        var message = topicCodec.readMessagePacket(input);
        var retained = input.readBoolean();
        var persistent = input.readBoolean();
        // The writer always puts 0 here, so the skip does nothing. Any larger declared count would
        // be skipped unread.
        input.skip(input.readVarInt(true));
        return new QueueAddRequest(
                clientId,
                shared,
                message,
                retained,
                persistent);
    }

    @Override
    public @NotNull
    Object read(final @NotNull Kryo kryo, final @NotNull Input input, final @NotNull Class type) {
        return readSubscriptionFlags(kryo, input, type);
    }

    @Override
    public void write(final @NotNull Kryo kryo, final @NotNull Output output, final @NotNull Object object) {
        writeSubscriptionFlags(kryo, output, (QueueAddRequest) object);
    }
}
