/*
 * Converts an AllSubscribersRequest to and from Kryo as its name string followed by a
 * RequestContext. The context goes through a shared static TopicTreeNodeSerializer rather than
 * through Kryo's own registration, so both sides use the same node layout. write and read delegate
 * to writeValue and readValue.
 */
package app.serialization2;

import com.esotericsoftware.kryo.Kryo;
import com.esotericsoftware.kryo.Serializer;
import com.esotericsoftware.kryo.io.Input;
import com.esotericsoftware.kryo.io.Output;
import com.hivemq.extension.sdk.api.annotations.NotNull;
import chunk.RequestContext;
import codec.TopicTreeNodeSerializer;
import subscription.AllSubscribersRequest;

public class NamedValueSerializer extends Serializer<AllSubscribersRequest> {
    private static final @NotNull TopicTreeNodeSerializer valueSerializer = new TopicTreeNodeSerializer();

    public void writeValue(@NotNull Kryo kryo, @NotNull Output output, @NotNull AllSubscribersRequest object) {
        output.writeString(object.getName());
        RequestContext context = object.getContext();
        valueSerializer.writeNode(kryo, output, context);
    }

    public @NotNull AllSubscribersRequest readValue(@NotNull Kryo kryo, @NotNull Input input, @NotNull Class<AllSubscribersRequest> type) {
        String name = input.readString();
        // The context bytes start right after the name string, so this read has to come second, as
        // it does in writeValue.
        RequestContext context = valueSerializer.readNode(kryo, input, RequestContext.class);
        return new AllSubscribersRequest(name, context);
    }

    @Override
    public @NotNull AllSubscribersRequest read(@NotNull Kryo kryo, @NotNull Input input, @NotNull Class<AllSubscribersRequest> type) {
        return readValue(kryo, input, type);
    }

    @Override
    public void write(@NotNull Kryo kryo, @NotNull Output output, @NotNull AllSubscribersRequest object) {
        writeValue(kryo, output, object);
    }
}
