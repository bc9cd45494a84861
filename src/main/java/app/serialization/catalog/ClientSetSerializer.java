/*
 * Encodes a CheckConnectedClientsAtNodeRequest as its set of client id strings alone, and rebuilds
 * the request from that set on read. Both directions hand the set to the same static
 * ImmutableSetSerializer through writeObject and readObject, which put no class tag in the stream.
 * The reader therefore has to name ImmutableSet and use that same serializer to stay in step.
 */
package app.serialization.catalog;

import com.esotericsoftware.kryo.Kryo;
import com.esotericsoftware.kryo.Serializer;
import com.esotericsoftware.kryo.io.Input;
import com.esotericsoftware.kryo.io.Output;
import com.google.common.collect.ImmutableSet;
import com.hivemq.extension.sdk.api.annotations.NotNull;

import codec.ImmutableSetSerializer;

import session.request.CheckConnectedClientsAtNodeRequest;

public class ClientSetSerializer extends Serializer {

    private static final ImmutableSetSerializer setSerializer = new ImmutableSetSerializer();

    public void writeClientSet(@NotNull Kryo kryo, @NotNull Output output, @NotNull CheckConnectedClientsAtNodeRequest object) {
        final ImmutableSet<String> topicEntities = object.getClientIds();
        kryo.writeObject(output, topicEntities, setSerializer);
    }

    @SuppressWarnings("unchecked")
    @NotNull
    public CheckConnectedClientsAtNodeRequest readClientSet(@NotNull Kryo kryo, @NotNull Input input, @NotNull Class<CheckConnectedClientsAtNodeRequest> type) {
        // Assigning the raw ImmutableSet result to a String-typed set is why this method
        // suppresses unchecked warnings.
        final ImmutableSet<String> topicStrings = kryo.readObject(input, ImmutableSet.class, setSerializer);
        return new CheckConnectedClientsAtNodeRequest(topicStrings);
    }

    @Override
    @NotNull
    public Object read(@NotNull Kryo kryo, @NotNull Input input, @NotNull Class aClass) {
        return readClientSet(kryo, input, aClass);
    }

    @Override
    public void write(@NotNull Kryo kryo, @NotNull Output output, @NotNull Object o) {
        writeClientSet(kryo, output, (CheckConnectedClientsAtNodeRequest) o);
    }
}
