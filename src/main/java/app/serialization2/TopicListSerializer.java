/*
 * Encodes a ClientSessionBatchedRequest as its list of client ids, passed through an explicit
 * ImmutableListSerializer on both write and read, so the list class is not stored in the stream.
 */
package app.serialization2;

import codec.ImmutableListSerializer;
import com.esotericsoftware.kryo.Kryo;
import com.esotericsoftware.kryo.Serializer;
import com.esotericsoftware.kryo.io.Input;
import com.esotericsoftware.kryo.io.Output;
import com.google.common.collect.ImmutableList;
import com.hivemq.extension.sdk.api.annotations.NotNull;
import session.request.ClientSessionBatchedRequest;

public class TopicListSerializer extends Serializer<ClientSessionBatchedRequest> {

    /**
     * One static instance is used by every TopicListSerializer, so it is shared across all Kryo
     * instances that register this class.
     */
    private static final ImmutableListSerializer listSerializer = new ImmutableListSerializer();

    @Override
    public void write(@NotNull final Kryo kryo, @NotNull final Output output, @NotNull final ClientSessionBatchedRequest object) {
        kryo.writeObject(output, object.getClientIds(), listSerializer);
    }

    @Override
    @NotNull
    public ClientSessionBatchedRequest read(
            @NotNull final Kryo kryo,
            @NotNull final Input input,
            @NotNull final Class<ClientSessionBatchedRequest> type) {

        ImmutableList<String> ids = kryo.readObject(input, ImmutableList.class, listSerializer);
        return new ClientSessionBatchedRequest(ids);
    }
}
