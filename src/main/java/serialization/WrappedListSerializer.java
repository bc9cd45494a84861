/*
 * Serializes a BatchedPublishRequestView as its sender followed by its message list. It rebuilds
 * the view by wrapping a new BatchedPublishRequest around those two.
 */
package serialization;

import com.esotericsoftware.kryo.Kryo;
import com.esotericsoftware.kryo.Serializer;
import com.esotericsoftware.kryo.io.Input;
import com.esotericsoftware.kryo.io.Output;
import com.google.common.collect.ImmutableList;
import com.hivemq.extension.sdk.api.annotations.NotNull;

import publish.PublishMessage;
import session.ClientSession;
import publish.BatchedPublishRequest;
import publishview.BatchedPublishRequestView;

import java.util.List;

public class WrappedListSerializer extends Serializer {
    public void writeWrappedList(@NotNull final Kryo kryo, @NotNull final Output output, @NotNull final BatchedPublishRequestView object) {
        // No class tag is written for the sender, so readWrappedList must name PublishMessage when
        // reading it back.
        kryo.writeObject(output, object.getSender());
        // The list is written with its class tag, which lets the reader restore the stored list
        // type and its elements without knowing them in advance.
        kryo.writeClassAndObject(output, object.getMessages());
    }

    @NotNull
    @SuppressWarnings("unchecked")
    public BatchedPublishRequestView readWrappedList(@NotNull final Kryo kryo, @NotNull final Input input, @NotNull final Class<BatchedPublishRequestView> type) {
        final var sender = kryo.readObject(input, PublishMessage.class);
        final var messages = (List<ClientSession>) kryo.readClassAndObject(input);
        // copyOf fails on a null list or a null element, so the stored list must be non-null and
        // hold no nulls; the copy also keeps the request independent of the deserialized list.
        final var immutableList = ImmutableList.copyOf(messages);

        return new BatchedPublishRequestView(new BatchedPublishRequest(sender, immutableList));
    }

    @Override
    @NotNull
    public Object read(@NotNull final Kryo kryo, @NotNull final Input input, @NotNull final Class type) {
        return readWrappedList(kryo, input, type);
    }

    @Override
    public void write(@NotNull final Kryo kryo, @NotNull final Output output, @NotNull final Object object) {
        writeWrappedList(kryo, output, (BatchedPublishRequestView) object);
    }

}
