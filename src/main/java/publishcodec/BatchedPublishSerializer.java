/*
 * Serializes a batched publish request for Kryo as two values in fixed order, the sender publish
 * and then its message list, and rebuilds the request by reading them in that order.
 */
package publishcodec;

import com.esotericsoftware.kryo.Kryo;
import com.esotericsoftware.kryo.Serializer;
import com.esotericsoftware.kryo.io.Input;
import com.esotericsoftware.kryo.io.Output;
import com.google.common.collect.ImmutableList;
import com.hivemq.extension.sdk.api.annotations.NotNull;
import publish.BatchedPublishRequest;
import publish.PublishMessage;
import session.ClientSession;

import javax.inject.Inject;
import javax.inject.Singleton;
import java.util.List;

/**
 * Writes a batched publish request: the publish, then the list of its receivers' sessions with
 * its class; the reader reads them in the same order.
 */
@Singleton
public class BatchedPublishSerializer extends Serializer<BatchedPublishRequest> {

    @Inject
    public BatchedPublishSerializer() {
    }

    @Override
    public void write(final @NotNull Kryo kryo, final @NotNull Output output, final @NotNull BatchedPublishRequest request) {
        // Written without a class tag, so read must name PublishMessage.class to decode it.
        kryo.writeObject(output, request.getSender());
        // The list's class is written with it, so the reader can rebuild the list without knowing
        // its type in advance.
        kryo.writeClassAndObject(output, request.getMessages());
    }

    @Override
    @SuppressWarnings("unchecked")
    public @NotNull BatchedPublishRequest read(final @NotNull Kryo kryo, final @NotNull Input input,
                                               final @NotNull Class<BatchedPublishRequest> type) {
        final PublishMessage sender = kryo.readObject(input, PublishMessage.class);
        final List<ClientSession> messages = (List<ClientSession>) kryo.readClassAndObject(input);
        // ImmutableList.copyOf throws NullPointerException on a null list or a null element, so
        // neither can be decoded into a request.
        return new BatchedPublishRequest(sender, ImmutableList.copyOf(messages));
    }
}
