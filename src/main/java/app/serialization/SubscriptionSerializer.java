/*
 * Writes a QueueBatchedAddReplicationRequest as the client id, the shared flag, an eight-byte last
 * packet id, the settings object through Kryo, the message list through ListCodec with
 * MessagePacketSerializer per element, the queue reference through PropertyCodecs, the retained
 * flag and a trailing length. readSubscription reads these in the same order and then hands them
 * to a constructor whose order differs. The settings bytes depend on how the Kryo instance passed
 * in handles ConnectionRegistry.ConnectionEntry.
 */
package app.serialization;

import client.ClientRef;
import codec.ListCodec;
import codec.PropertyCodecs;
import codec2.MessagePacketSerializer;
import com.esotericsoftware.kryo.Kryo;
import com.esotericsoftware.kryo.Serializer;
import com.esotericsoftware.kryo.io.Input;
import com.esotericsoftware.kryo.io.Output;
import com.google.common.collect.ImmutableList;
import com.hivemq.extension.sdk.api.annotations.NotNull;
import config2.ConnectionRegistry;
import publish.PublishMessage;
import replication.queue.QueueBatchedAddReplicationRequest;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class SubscriptionSerializer extends Serializer {

    private final @NotNull MessagePacketSerializer topicCodec;
    private final @NotNull ListCodec subscriptionListCodec;
    private final @NotNull PropertyCodecs propertyCodec;

    @Inject
    public SubscriptionSerializer(
            final @NotNull MessagePacketSerializer topicCodec,
            final @NotNull ListCodec subscriptionListCodec,
            final @NotNull PropertyCodecs propertyCodec) {
        this.topicCodec = topicCodec;
        this.subscriptionListCodec = subscriptionListCodec;
        this.propertyCodec = propertyCodec;
    }

    public void writeSubscription(final @NotNull Kryo kryo, final @NotNull Output output, final @NotNull QueueBatchedAddReplicationRequest packet) {
        output.writeString(packet.getClientId());
        output.writeBoolean(packet.isShared());
        output.writeLong(packet.getLastPacketId());
        // No class id is written for the settings, so readSubscription reads them back by naming
        // ConnectionRegistry.ConnectionEntry directly.
        kryo.writeObject(output, packet.getSettings());
        subscriptionListCodec.writeList(packet.getMessages(), topicCodec, output);
        propertyCodec.writeClientRef(packet.getQueue(), output);
        output.writeBoolean(packet.isRetained());
        output.writeVarInt(0, true);
    }

    public @NotNull QueueBatchedAddReplicationRequest readSubscription(final @NotNull Kryo kryo, final @NotNull Input input, final @NotNull Class<QueueBatchedAddReplicationRequest> holder) {
        var clientId = input.readString();
        var shared = input.readBoolean();
        var lastPacketId = input.readLong();
        ConnectionRegistry.ConnectionEntry settings = kryo.readObject(input, ConnectionRegistry.ConnectionEntry.class);
        ImmutableList<PublishMessage> messages = subscriptionListCodec.readList(topicCodec, input);
        ClientRef queue = propertyCodec.readClientRef(input);
        var retained = input.readBoolean();
        input.skip(input.readVarInt(true));
        // The constructor's order is client id, shared, messages, last packet id, settings, queue,
        // retained. This differs from the stream, where the packet id and settings come before the
        // messages.
        return new QueueBatchedAddReplicationRequest(
                clientId,
                shared,
                messages,
                lastPacketId,
                settings,
                queue,
                retained);
    }

    @Override
    public @NotNull
    Object read(final @NotNull Kryo kryo, final @NotNull Input input, final @NotNull Class type) {
        return readSubscription(kryo, input, type);
    }

    @Override
    public void write(final @NotNull Kryo kryo, final @NotNull Output output, final @NotNull Object object) {
        writeSubscription(kryo, output, (QueueBatchedAddReplicationRequest) object);
    }
}
