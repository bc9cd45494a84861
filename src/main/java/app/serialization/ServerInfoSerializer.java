/*
 * Stores an InflightMessagesRequest as the client id, an eight-byte from-timestamp and a four-byte
 * limit, followed by a trailing length. readServerInfo reads them back in that order and builds a
 * new request. The Kryo overrides only cast and delegate.
 */
package app.serialization;

import com.esotericsoftware.kryo.Kryo;
import com.esotericsoftware.kryo.Serializer;
import com.esotericsoftware.kryo.io.Input;
import com.esotericsoftware.kryo.io.Output;
import com.hivemq.extension.sdk.api.annotations.NotNull;
import replication.queue.InflightMessagesRequest;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class ServerInfoSerializer extends Serializer {

    @Inject
    public ServerInfoSerializer() {
    }

    public void writeServerInfo(final @NotNull Kryo kryo, final @NotNull Output output, final @NotNull InflightMessagesRequest packet) {
        output.writeString(packet.getClientId());
        output.writeLong(packet.getFromTimestamp());
        // writeInt stores all four bytes, even for small limits.
        output.writeInt(packet.getLimit());
        // This is always 0 and takes one byte. The reader skips that many bytes, so bytes appended
        // after a nonzero length would be passed over.
        output.writeVarInt(0, true);
    }

    public @NotNull InflightMessagesRequest readServerInfo(final @NotNull Kryo kryo, final @NotNull Input input, final @NotNull Class<InflightMessagesRequest> holder) {
        var clientId = input.readString();
        var fromTimestamp = input.readLong();
        var limit = input.readInt();

        input.skip(input.readVarInt(true));
        return new InflightMessagesRequest(clientId, fromTimestamp, limit);
    }

    @Override
    public @NotNull
    Object read(final @NotNull Kryo kryo, final @NotNull Input input, final @NotNull Class type) {
        return readServerInfo(kryo, input, type);
    }

    @Override
    public void write(final @NotNull Kryo kryo, final @NotNull Output output, final @NotNull Object object) {
        writeServerInfo(kryo, output, (InflightMessagesRequest) object);
    }
}
