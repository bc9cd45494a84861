/*
 * Writes a TopicTreeReplicateBatchedAddRequest as its subscriber string followed by its
 * subscription list tagged with its class. decode reads those two parts back in that order into a
 * new request, and write and read only cast and forward.
 */
package kryo.serializers;

import app.topictree.TopicTreeReplicateBatchedAddRequest;
import com.esotericsoftware.kryo.Kryo;
import com.esotericsoftware.kryo.Serializer;
import com.esotericsoftware.kryo.io.Input;
import com.esotericsoftware.kryo.io.Output;
import com.google.common.collect.ImmutableList;

public class NamedListSerializer extends Serializer {

    public void encode(Kryo kryo, Output output, TopicTreeReplicateBatchedAddRequest object) {
        // fs
        final String subscriber = object.getSubscriber();
        output.writeString(subscriber);
        // fl
        final ImmutableList subscriptions = object.getSubscriptions();
        // writeClassAndObject records the list's concrete class and also accepts null, so decode
        // can read it without naming a type. The cast in decode expects an ImmutableList to come
        // back.
        kryo.writeClassAndObject(output, subscriptions);
    }

    public TopicTreeReplicateBatchedAddRequest decode(Kryo kryo, Input input, Class<TopicTreeReplicateBatchedAddRequest> type) {
        // fs
        final String subscriber = input.readString();
        // fl
        final ImmutableList ets = (ImmutableList) kryo.readClassAndObject(input);
        return new TopicTreeReplicateBatchedAddRequest(subscriber, ets);
    }

    @Override
    public Object read(Kryo kryo, Input input, Class type) {
        return decode(kryo, input, type);
    }

    @Override
    public void write(Kryo kryo, Output output, Object object) {
        encode(kryo, output, (TopicTreeReplicateBatchedAddRequest) object);
    }
}
