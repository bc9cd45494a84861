/*
 * Writes a SharedQueueAddReplicationRequest as the shared name, an eight-byte offset, the state
 * object through Kryo itself, the queue item through MessagePacketSerializer, the marker through
 * PropertyCodecs, a four-byte count and a trailing length. readPublishMessage reads these fields
 * in the same order. The constructor takes them in a different order, so values are matched by
 * variable, not by position.
 */
package app.serialization;

import client.ClientRef;
import codec.PropertyCodecs;
import codec2.MessagePacketSerializer;
import com.esotericsoftware.kryo.Kryo;
import com.esotericsoftware.kryo.Serializer;
import com.esotericsoftware.kryo.io.Input;
import com.esotericsoftware.kryo.io.Output;
import com.hivemq.extension.sdk.api.annotations.NotNull;
import config2.ConnectionRegistry;
import publish.PublishMessage;
import replication.queue.SharedQueueAddReplicationRequest;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class PublishMessageSerializer extends Serializer {
    private final @NotNull MessagePacketSerializer topicCodec;
    private final @NotNull PropertyCodecs propertyCodec;

    @Inject
    public PublishMessageSerializer(
            final @NotNull MessagePacketSerializer topicCodec,
            final @NotNull PropertyCodecs propertyCodec) {
        this.topicCodec = topicCodec;
        this.propertyCodec = propertyCodec;
    }

    public void writePublishMessage(final @NotNull Kryo kryo, final @NotNull Output output, final @NotNull SharedQueueAddReplicationRequest packet) {
        output.writeString(packet.getSharedName());
        output.writeLong(packet.getOffset());
        // Kryo.writeObject records no class id, so the reader has to name the class.
        // readPublishMessage reads the state as ConnectionRegistry.ConnectionEntry, using the Kryo
        // instance's handling for that class.
        kryo.writeObject(output, packet.getState());
        topicCodec.writeMessagePacket(packet.getQueueItem(), output);
        propertyCodec.writeClientRef(packet.getMarker(), output);
        output.writeInt(packet.getCount());
        output.writeVarInt(0, true);
    }

    public @NotNull SharedQueueAddReplicationRequest readPublishMessage(final @NotNull Kryo kryo, final @NotNull Input input, final @NotNull Class<SharedQueueAddReplicationRequest> holder) {
        var sharedName = input.readString();
        var offset = input.readLong();
        ConnectionRegistry.ConnectionEntry entry = kryo.readObject(input, ConnectionRegistry.ConnectionEntry.class);
        PublishMessage queueItem = topicCodec.readMessagePacket(input);
        ClientRef filter = propertyCodec.readClientRef(input);
        var count = input.readInt();
        input.skip(input.readVarInt(true));
        // The arguments follow the constructor's order (name, item, offset, entry, marker, count),
        // not the stream's, so reordering the reads above leaves this call unchanged.
        return new SharedQueueAddReplicationRequest(
                sharedName,
                queueItem,
                offset,
                entry,
                filter,
                count);
    }

    @Override
    public @NotNull Object read(final @NotNull Kryo kryo, final @NotNull Input input, final @NotNull Class type) {
        return readPublishMessage(kryo, input, type);
    }

    @Override
    public void write(final @NotNull Kryo kryo, final @NotNull Output output, final @NotNull Object object) {
        writePublishMessage(kryo, output, (SharedQueueAddReplicationRequest) object);
    }
}
