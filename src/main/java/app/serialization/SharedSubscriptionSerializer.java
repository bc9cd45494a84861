/*
 * Encodes a QueueBatchedAddRequest as the client id, the shared flag, the message list, the
 * retained flag and a trailing length. The list goes through ListCodec with
 * MessagePacketSerializer as the element codec, so each PublishMessage is encoded the same way as
 * single messages elsewhere in this package. readSharedSubscription reads in the same order and
 * passes the values to the constructor in that order too.
 */
package app.serialization;

import codec.ListCodec;
import codec2.MessagePacketSerializer;
import com.esotericsoftware.kryo.Kryo;
import com.esotericsoftware.kryo.Serializer;
import com.esotericsoftware.kryo.io.Input;
import com.esotericsoftware.kryo.io.Output;
import com.google.common.collect.ImmutableList;
import com.hivemq.extension.sdk.api.annotations.NotNull;
import publish.PublishMessage;
import replication.queue.QueueBatchedAddRequest;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class SharedSubscriptionSerializer extends Serializer {

    private final @NotNull MessagePacketSerializer topicCodec;
    private final @NotNull ListCodec subscriptionListCodec;

    @Inject
    public SharedSubscriptionSerializer(
            final @NotNull MessagePacketSerializer topicCodec,
            final @NotNull ListCodec subscriptionListCodec) {
        this.topicCodec = topicCodec;
        this.subscriptionListCodec = subscriptionListCodec;
    }

    public void writeSharedSubscription(final @NotNull Kryo kryo, final @NotNull Output output, final @NotNull QueueBatchedAddRequest packet) {
        output.writeString(packet.getClientId());
        output.writeBoolean(packet.isShared());
        // The two boolean flags sit on either side of the list, so the reader must consume the
        // whole list before it can reach the retained flag. Any mismatch between the list codec's
        // write and read lengths would shift that flag.
        subscriptionListCodec.writeList(packet.getMessages(), topicCodec, output);
        output.writeBoolean(packet.isRetained());
        output.writeVarInt(0, true);
    }

    public @NotNull QueueBatchedAddRequest readSharedSubscription(final @NotNull Kryo kryo, final @NotNull Input input, final @NotNull Class<QueueBatchedAddRequest> holder) {
        var clientId = input.readString();
        var shared = input.readBoolean();
        ImmutableList<PublishMessage> messages = subscriptionListCodec.readList(topicCodec, input);
        var retained = input.readBoolean();
        // The writer always declares 0, so nothing beyond the length byte itself is consumed.
        input.skip(input.readVarInt(true));
        return new QueueBatchedAddRequest(
                clientId,
                shared,
                messages,
                retained);
    }

    @Override
    public @NotNull
    Object read(final @NotNull Kryo kryo, final @NotNull Input input, final @NotNull Class type) {
        return readSharedSubscription(kryo, input, type);
    }

    @Override
    public void write(final @NotNull Kryo kryo, final @NotNull Output output, final @NotNull Object object) {
        writeSharedSubscription(kryo, output, (QueueBatchedAddRequest) object);
    }
}
