/*
 * Writes a TopicTreeBatchedRemoveRequest as its subscriber string followed by its topic list,
 * which is handled by ItemListSerializer.writeItems. decode reads the subscriber, reads a
 * class-tagged list, and passes it with the input to ItemListSerializer.readItems, building the
 * request from what that returns. write and read cast and forward.
 */
package kryo.serializers;

import app.runtime.ItemListSerializer;
import app.topictree.TopicTreeBatchedRemoveRequest;
import com.esotericsoftware.kryo.Kryo;
import com.esotericsoftware.kryo.Serializer;
import com.esotericsoftware.kryo.io.Input;
import com.esotericsoftware.kryo.io.Output;
import com.google.common.collect.ImmutableList;
import com.hivemq.extension.sdk.api.annotations.NotNull;

public class TaggedValidatedListSerializer extends Serializer {

    public void encode(@NotNull Kryo kryo, @NotNull Output output, @NotNull TopicTreeBatchedRemoveRequest object) {
        // fs
        final String subscriber = object.getSubscriber();
        output.writeString(subscriber);
        // fl
        final ImmutableList subscriptions = object.getTopics();
        // The list layout comes from ItemListSerializer. decode's readClassAndObject followed by
        // readItems must consume exactly the bytes this call writes.
        ItemListSerializer.writeItems(subscriptions, kryo, output);
    }

    @NotNull
    public TopicTreeBatchedRemoveRequest decode(@NotNull Kryo kryo, @NotNull Input input, @NotNull Class<TopicTreeBatchedRemoveRequest> type) {
        // fs
        final String subscriber = input.readString();
        // fl
        ImmutableList subscriptions = (ImmutableList) kryo.readClassAndObject(input);
        // readItems receives the list just read and the input positioned after it. Its return
        // value replaces that list before the request is built.
        subscriptions = ItemListSerializer.readItems(subscriptions, kryo, input);
        return new TopicTreeBatchedRemoveRequest(subscriber, subscriptions);
    }

    @Override
    @NotNull
    public Object read(@NotNull Kryo kryo, @NotNull Input input, @NotNull Class type) {
        return decode(kryo, input, type);
    }

    @Override
    public void write(@NotNull Kryo kryo, @NotNull Output output, @NotNull Object object) {
        encode(kryo, output, (TopicTreeBatchedRemoveRequest) object);
    }
}
