/*
 * Kryo serializer for RequestContext that writes the attributes map and the tags set through the
 * ImmutableMap and ImmutableSet serializers, then three ints: mode value, timeout and a trailing
 * length that is always zero. The reader also accepts a shorter form that ends after the tags, and
 * then builds a context without mode or timeout. It skips as many further bytes as the trailing
 * length gives.
 */
package codec;

import chunk.RequestContext;

import com.esotericsoftware.kryo.Kryo;
import com.esotericsoftware.kryo.Serializer;
import com.esotericsoftware.kryo.io.Input;
import com.esotericsoftware.kryo.io.Output;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;
import com.hivemq.extension.sdk.api.annotations.NotNull;

public class TopicTreeNodeSerializer extends Serializer {

    /**
     * Both serializers have no fields, so one shared instance serves every call.
     */
    private static final ImmutableMapSerializer mapSerializer = new ImmutableMapSerializer();
    private static final ImmutableSetSerializer setSerializer = new ImmutableSetSerializer();

    public TopicTreeNodeSerializer() {

    }

    public void writeNode(@NotNull final Kryo kryo, @NotNull final Output output, @NotNull final RequestContext context) {
        // writeObject with an explicit serializer writes no class tag, so readNode must use the
        // same classes and serializers in the same order.
        kryo.writeObject(output, context.getAttributes(), mapSerializer);
        kryo.writeObject(output, context.getTags(), setSerializer);
        output.writeInt(context.getMode().getValue());
        output.writeInt(context.getTimeout());
        // This zero length tells the reader that no further bytes follow.
        output.writeInt((int) 0);
    }

    public @NotNull RequestContext readNode(@NotNull final Kryo kryo, @NotNull final Input input, @NotNull final Class<RequestContext> type) {
        final ImmutableMap attributes = kryo.readObject(input, ImmutableMap.class, mapSerializer);
        final ImmutableSet tags = kryo.readObject(input, ImmutableSet.class, setSerializer);
        // If fewer than four bytes remain, the stream ended after the tags and the two-argument
        // constructor is used.
        if (!input.canReadInt()) {
            return new RequestContext(attributes, tags);
        }
        final int mode = input.readInt();
        final int timeout = input.readInt();
        final int length = input.readInt();
        // Only a positive length skips anything. Zero, which the writer always sends, and negative
        // values skip nothing.
        if (length > 0) {
            input.skip(length);
        }
        return new RequestContext(attributes, tags, RequestContext.Mode.fromValue(mode), timeout);
    }

    @Override
    public @NotNull Object read(@NotNull final Kryo kryo, @NotNull final Input input, @NotNull final Class type) {
        return readNode(kryo, input, type);
    }

    @Override
    public void write(@NotNull final Kryo kryo, @NotNull final Output output, @NotNull final Object o) {
        writeNode(kryo, output, (RequestContext) o);
    }
}
