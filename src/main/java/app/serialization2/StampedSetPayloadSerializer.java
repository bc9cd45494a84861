/*
 * Stores a batched subscription add request as timestamp, client id and a class-tagged
 * subscription set, and reads them back in that order into a new request. write and read only
 * forward to encode and decode.
 */
package app.serialization2;

import com.esotericsoftware.kryo.Kryo;
import com.esotericsoftware.kryo.Serializer;
import com.esotericsoftware.kryo.io.Input;
import com.esotericsoftware.kryo.io.Output;
import com.google.common.collect.ImmutableSet;
import app.client.Subscription;
import subscription.ClientSessionSubscriptionBatchedAddRequest;

public class StampedSetPayloadSerializer extends Serializer<ClientSessionSubscriptionBatchedAddRequest> {


    public StampedSetPayloadSerializer() {
    }


    @Override
    public void write(final Kryo kryo, final Output output, final ClientSessionSubscriptionBatchedAddRequest object) {

        encode(kryo, output, object);


    }


    public void encode(final Kryo kryo, final Output output, final ClientSessionSubscriptionBatchedAddRequest object) {

        output.writeLong(object.getTimestamp());
        output.writeString(object.getClientId());
        // The set's class goes into the stream, so decode can read it with readClassAndObject and
        // no type hint.
        kryo.writeClassAndObject(output, object.getSubscriptions());

    }

    @Override
    public ClientSessionSubscriptionBatchedAddRequest read(final Kryo kryo, final Input input, final Class<ClientSessionSubscriptionBatchedAddRequest> type) {
        return decode(kryo, input, type);
    }

    public ClientSessionSubscriptionBatchedAddRequest decode(final Kryo kryo, final Input input, final Class<ClientSessionSubscriptionBatchedAddRequest> type) {

        // Reading must stay in encode's order: long, string, then the set.
        long timestamp = input.readLong();
        String clientId = input.readString();
        // Only an ImmutableSet passes this cast; that its elements are Subscriptions is assumed,
        // not checked.
        ImmutableSet<Subscription> subscriptions = (ImmutableSet<Subscription>) kryo.readClassAndObject(input);
        return new ClientSessionSubscriptionBatchedAddRequest(timestamp, clientId, subscriptions);


    }

}
