/*
 * Encodes a ClientIdSet as a set of client id strings through one static ImmutableSetSerializer,
 * and wraps the decoded set in a new ClientIdSet.
 */
package app.serialization.catalog;

import com.esotericsoftware.kryo.Kryo;
import com.esotericsoftware.kryo.Serializer;
import com.esotericsoftware.kryo.io.Input;
import com.esotericsoftware.kryo.io.Output;
import com.google.common.collect.ImmutableSet;
import com.hivemq.extension.sdk.api.annotations.NotNull;

import codec.ImmutableSetSerializer;

import session.request.ClientIdSet;

public class TopicSetSerializer extends Serializer {

    private static final ImmutableSetSerializer setSerializer = new ImmutableSetSerializer();

    public void writeTopicSet(@NotNull Kryo kryo, @NotNull Output output, @NotNull ClientIdSet object) {
        // copyOf turns the result of getClientIds into an ImmutableSet for the set serializer.
        // Equal ids collapse, so a, b, a is written as two ids.
        final ImmutableSet<String> topicEntities = ImmutableSet.copyOf(object.getClientIds());
        kryo.writeObject(output, topicEntities, setSerializer);
    }

    @SuppressWarnings("unchecked")
    @NotNull
    public ClientIdSet readTopicSet(@NotNull Kryo kryo, @NotNull Input input, @NotNull Class<ClientIdSet> type) {
        // No class tag is written, so the reader names ImmutableSet itself and must use the same
        // serializer.
        final ImmutableSet<String> topicStrings = kryo.readObject(input, ImmutableSet.class, setSerializer);
        return new ClientIdSet(topicStrings);
    }

    @Override
    @NotNull
    public Object read(@NotNull Kryo kryo, @NotNull Input input, @NotNull Class aClass) {
        return readTopicSet(kryo, input, aClass);
    }

    @Override
    public void write(@NotNull Kryo kryo, @NotNull Output output, @NotNull Object o) {
        writeTopicSet(kryo, output, (ClientIdSet) o);
    }
}
