/*
 * Converts a QueueAddReplicationRequest to and from Kryo bytes. It uses the injected
 * MessagePacketSerializer for the message and PropertyCodecs for the queue reference, while the
 * settings go through the Kryo instance passed to each call. writeTelmeLin and readTelmeLin form a
 * mirrored pair, and the Kryo read and write overrides only cast and delegate to them.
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
import replication.queue.QueueAddReplicationRequest;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class TelmeLinSerializer extends Serializer {

    private final @NotNull MessagePacketSerializer topicCodec;
    private final @NotNull PropertyCodecs propertyCodec;

    @Inject
    public TelmeLinSerializer(
            final @NotNull MessagePacketSerializer topicCodec,
            final @NotNull PropertyCodecs propertyCodec) {
        this.topicCodec = topicCodec;
        this.propertyCodec = propertyCodec;
    }

    /**
     * Layout: client id, message, packet id as an 8-byte long, connection settings, queue
     * reference, retained flag, trailing length. readTelmeLin repeats this order, and
     * moving one field shifts every field after it.
     */
    public void writeTelmeLin(final @NotNull Kryo kryo, final @NotNull Output output, final @NotNull QueueAddReplicationRequest packet) {
        output.writeString(packet.getClientId());
        topicCodec.writeMessagePacket(packet.getMessage(), output);
        output.writeLong(packet.getPacketId());
        // Kryo.writeObject adds no class id here, which is why readTelmeLin names
        // ConnectionRegistry.ConnectionEntry when reading the settings back.
        kryo.writeObject(output, packet.getSettings());
        propertyCodec.writeClientRef(packet.getQueue(), output);
        output.writeBoolean(packet.isRetained());
        output.writeVarInt(0, true);
    }

    /**
     * The constructor's argument order matches the stream order, so each local maps one to one
     * onto the fields as written.
     */
    public @NotNull QueueAddReplicationRequest readTelmeLin(final @NotNull Kryo kryo, final @NotNull Input input, final @NotNull Class<QueueAddReplicationRequest> holder) {
        var clientId = input.readString();
        var message = topicCodec.readMessagePacket(input);
        var packetId = input.readLong();
        ConnectionRegistry.ConnectionEntry settings = kryo.readObject(input, ConnectionRegistry.ConnectionEntry.class);
        ClientRef queue = propertyCodec.readClientRef(input);
        var retained = input.readBoolean();
        // The writer always declares zero extra bytes, so this skip consumes nothing. Bytes under
        // a larger declared length would be passed over without being decoded.
        input.skip(input.readVarInt(true));
        return new QueueAddReplicationRequest(
                clientId,
                message,
                packetId,
                settings,
                queue,
                retained);
    }

    @Override
    public @NotNull
    Object read(final @NotNull Kryo kryo, final @NotNull Input input, final @NotNull Class type) {
        return readTelmeLin(kryo, input, type);
    }

    @Override
    public void write(final @NotNull Kryo kryo, final @NotNull Output output, final @NotNull Object object) {
        writeTelmeLin(kryo, output, (QueueAddReplicationRequest) object);
    }
}
