/*
 * Converts an AllClientSessionsChunkRequest to and from Kryo, writing the name string first and
 * then the RequestContext through a static TopicTreeNodeSerializer. This serializer writes no type
 * tag, so whoever reads must already know the bytes hold this request. write and read delegate to
 * writeValue and readValue.
 */
package app.serialization2;

import com.esotericsoftware.kryo.Kryo;
import com.esotericsoftware.kryo.Serializer;
import com.esotericsoftware.kryo.io.Input;
import com.esotericsoftware.kryo.io.Output;
import com.hivemq.extension.sdk.api.annotations.NotNull;
import chunk.RequestContext;
import codec.TopicTreeNodeSerializer;
import session.request.AllClientSessionsChunkRequest;

public class PairSerializer extends Serializer<AllClientSessionsChunkRequest> {
    private static final @NotNull TopicTreeNodeSerializer valueSerializer = new TopicTreeNodeSerializer();

    public void writeValue(@NotNull Kryo kryo, @NotNull Output output, @NotNull AllClientSessionsChunkRequest object) {
        output.writeString(object.getName());
        RequestContext context = object.getContext();
        // Kryo's writeString also encodes a null name as a marker that readString turns back into
        // null, so the context always starts right after it.
        valueSerializer.writeNode(kryo, output, context);
    }

    public @NotNull AllClientSessionsChunkRequest readValue(@NotNull Kryo kryo, @NotNull Input input, @NotNull Class<AllClientSessionsChunkRequest> type) {
        String name = input.readString();
        RequestContext context = valueSerializer.readNode(kryo, input, RequestContext.class);
        return new AllClientSessionsChunkRequest(name, context);
    }

    @Override
    public @NotNull AllClientSessionsChunkRequest read(@NotNull Kryo kryo, @NotNull Input input, @NotNull Class<AllClientSessionsChunkRequest> type) {
        return readValue(kryo, input, type);
    }

    @Override
    public void write(@NotNull Kryo kryo, @NotNull Output output, @NotNull AllClientSessionsChunkRequest object) {
        writeValue(kryo, output, object);
    }
}
