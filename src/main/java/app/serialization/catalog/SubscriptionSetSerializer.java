/*
 * Encodes a CheckConnectedClientsRequest as its set of client id strings alone, written and read
 * through one static ImmutableSetSerializer, and wraps the decoded set in a new request. The
 * layout is the same as ClientSetSerializer's, so the bytes carry no mark of which request type
 * produced them.
 */
package app.serialization.catalog;

import com.esotericsoftware.kryo.Kryo;
import com.esotericsoftware.kryo.Serializer;
import com.esotericsoftware.kryo.io.Input;
import com.esotericsoftware.kryo.io.Output;
import com.google.common.collect.ImmutableSet;
import com.hivemq.extension.sdk.api.annotations.NotNull;

import codec.ImmutableSetSerializer;

import session.request.CheckConnectedClientsRequest;

public class SubscriptionSetSerializer extends Serializer {

    private static final ImmutableSetSerializer setSerializer = new ImmutableSetSerializer();

    public void writeSubscriptionSet(@NotNull Kryo kryo, @NotNull Output output, @NotNull CheckConnectedClientsRequest object) {
        final ImmutableSet<String> topicEntities = object.getClientIds();
        kryo.writeObject(output, topicEntities, setSerializer);
    }

    @SuppressWarnings("unchecked")
    @NotNull
    public CheckConnectedClientsRequest readSubscriptionSet(@NotNull Kryo kryo, @NotNull Input input, @NotNull Class<CheckConnectedClientsRequest> type) {
        // No class tag is in the stream, so the reader must pass ImmutableSet and the same
        // serializer that wrote the set.
        final ImmutableSet<String> subscriptions = kryo.readObject(input, ImmutableSet.class, setSerializer);
        return new CheckConnectedClientsRequest(subscriptions);
    }

    @Override
    @NotNull
    public Object read(@NotNull Kryo kryo, @NotNull Input input, @NotNull Class aClass) {
        return readSubscriptionSet(kryo, input, aClass);
    }

    @Override
    public void write(@NotNull Kryo kryo, @NotNull Output output, @NotNull Object o) {
        writeSubscriptionSet(kryo, output, (CheckConnectedClientsRequest) o);
    }
}
