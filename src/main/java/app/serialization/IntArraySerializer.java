/*
 * Writes a NewMessagesRequest as the client id, an eight-byte from-timestamp, the packet id array
 * through VarIntArraySerializer, and then a trailing length. readTopicIndex reads the same four
 * parts in the same order and builds a new request from the first three. Both directions go
 * through the one injected array codec, so its read and write formats decide whether the array
 * round-trips.
 */
package app.serialization;

import codec.VarIntArraySerializer;
import com.esotericsoftware.kryo.Kryo;
import com.esotericsoftware.kryo.Serializer;
import com.esotericsoftware.kryo.io.Input;
import com.esotericsoftware.kryo.io.Output;
import com.google.common.primitives.ImmutableIntArray;
import com.hivemq.extension.sdk.api.annotations.NotNull;
import replication.queue.NewMessagesRequest;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class IntArraySerializer extends Serializer {

    private final @NotNull VarIntArraySerializer intArrayCodec;

    @Inject
    public IntArraySerializer(final @NotNull VarIntArraySerializer intArrayCodec) {
        this.intArrayCodec = intArrayCodec;
    }

    public void writeTopicIndex(final @NotNull Kryo kryo, final @NotNull Output output, final @NotNull NewMessagesRequest packet) {
        output.writeString(packet.getClientId());
        output.writeLong(packet.getFromTimestamp());
        // The array codec owns the array's length and element encoding, and this class adds no
        // count of its own.
        intArrayCodec.writeIntArray(packet.getPacketIds(), output);
        output.writeVarInt(0, true);
    }

    public @NotNull NewMessagesRequest readTopicIndex(final @NotNull Kryo kryo, final @NotNull Input input, final @NotNull Class<NewMessagesRequest> holder) {
        var clientId = input.readString();
        var fromTimestamp = input.readLong();
        ImmutableIntArray array = intArrayCodec.readIntArray(input);

        // A zero is always written, so no bytes are skipped. A nonzero length would make the
        // reader pass over that many extra bytes.
        input.skip(input.readVarInt(true));
        return new NewMessagesRequest(clientId, fromTimestamp, array);
    }

    @Override
    public @NotNull
    Object read(final @NotNull Kryo kryo, final @NotNull Input input, final @NotNull Class type) {
        return readTopicIndex(kryo, input, type);
    }

    @Override
    public void write(final @NotNull Kryo kryo, final @NotNull Output output, final @NotNull Object object) {
        writeTopicIndex(kryo, output, (NewMessagesRequest) object);
    }
}
