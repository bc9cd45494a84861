/*
 * Serializes a PublishMessageList whose publishes list may be null. It writes a presence byte,
 * then the list only when it exists, and a trailing length in every case. The list goes through
 * ListCodec, with MessagePacketSerializer encoding each PublishMessage. readNullableList mirrors
 * this and returns a wrapper holding null when the presence byte is 0.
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
import replication.queue.PublishMessageList;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class NullableListSerializer extends Serializer {

    private final @NotNull ListCodec listCodec;
    private final @NotNull MessagePacketSerializer topicCodec;

    @Inject
    public NullableListSerializer(
            final @NotNull ListCodec listCodec,
            final @NotNull MessagePacketSerializer topicCodec) {
        this.listCodec = listCodec;
        this.topicCodec = topicCodec;
    }

    public void writeNullableList(final @NotNull Kryo kryo, final @NotNull Output output, final @NotNull PublishMessageList wrapper) {
        if (wrapper.publishes == null) {
            // Example: a null list becomes the byte 0 and then 0 for the trailing length, two
            // bytes in all. An empty list still writes 1 and the list codec's encoding, so empty
            // and null stay distinct.
            output.writeByte(0);
        } else {
            output.writeByte(1);
            listCodec.writeList(wrapper.publishes, topicCodec, output);
        }
        output.writeVarInt(0, true);
    }

    public @NotNull PublishMessageList readNullableList(final @NotNull Kryo kryo, final @NotNull Input input, final @NotNull Class<PublishMessageList> holder) {
        final ImmutableList<PublishMessage> list;
        final var nullable = input.readByte();
        // Only 0 means absent, and any other byte value is read as present.
        if (nullable == 0) {
            list = null;
        } else {
            list = listCodec.readList(topicCodec, input);
        }
        input.skip(input.readVarInt(true));
        return new PublishMessageList(list);
    }

    @Override
    public @NotNull
    Object read(final @NotNull Kryo kryo, final @NotNull Input input, final @NotNull Class type) {
        return readNullableList(kryo, input, type);
    }

    @Override
    public void write(final @NotNull Kryo kryo, final @NotNull Output output, final @NotNull Object object) {
        writeNullableList(kryo, output, (PublishMessageList) object);
    }
}
