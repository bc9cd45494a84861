/*
 * Converts an AllRetainedMessagesChunkRequest to and from Kryo as its name string followed by a
 * RequestContext, which a static TopicTreeNodeSerializer encodes. Kryo calls write and read, which
 * only delegate to writeValue and readValue.
 */
package app.serialization2;

import com.esotericsoftware.kryo.Kryo;
import com.esotericsoftware.kryo.Serializer;
import com.esotericsoftware.kryo.io.Input;
import com.esotericsoftware.kryo.io.Output;
import com.hivemq.extension.sdk.api.annotations.NotNull;
import chunk.RequestContext;
import codec.TopicTreeNodeSerializer;
import telmelin.AllRetainedMessagesChunkRequest;

public class ValueSerializer extends Serializer<AllRetainedMessagesChunkRequest> {
    /**
     * The field is static, so all ValueSerializer instances in one JVM share this
     * TopicTreeNodeSerializer and encode the context the same way.
     */
    private static final @NotNull TopicTreeNodeSerializer valueSerializer = new TopicTreeNodeSerializer();

    public void writeValue(@NotNull Kryo kryo, @NotNull Output output, @NotNull AllRetainedMessagesChunkRequest object) {
        output.writeString(object.getName());
        RequestContext context = object.getContext();
        valueSerializer.writeNode(kryo, output, context);
    }

    public AllRetainedMessagesChunkRequest readValue(@NotNull Kryo kryo, @NotNull Input input, @NotNull Class<AllRetainedMessagesChunkRequest> type) {
        String name = input.readString();
        // The context bytes begin straight after the name, so the name must be read first.
        RequestContext context = valueSerializer.readNode(kryo, input, RequestContext.class);
        return new AllRetainedMessagesChunkRequest(name, context);
    }

    @Override
    public AllRetainedMessagesChunkRequest read(@NotNull Kryo kryo, @NotNull Input input, @NotNull Class<AllRetainedMessagesChunkRequest> type) {
        return readValue(kryo, input, type);
    }

    @Override
    public void write(@NotNull Kryo kryo, @NotNull Output output, @NotNull AllRetainedMessagesChunkRequest object) {
        writeValue(kryo, output, object);
    }
}
