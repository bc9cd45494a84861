/*
 * Stores a batched subscription add replication request as timestamp, client ref, client id and a
 * class-tagged subscription set, and reads them back in that order into a new request. write and
 * read only forward to encode and decode.
 */
package app.serialization2;

import com.esotericsoftware.kryo.Kryo;
import com.esotericsoftware.kryo.Serializer;
import com.esotericsoftware.kryo.io.Input;
import com.esotericsoftware.kryo.io.Output;
import com.google.common.collect.ImmutableSet;
import client.ClientRef;
import app.client.Subscription;
import subscription.ClientSessionSubscriptionBatchedAddReplicationRequest;

public class StampedRefSetPayloadSerializer extends Serializer<ClientSessionSubscriptionBatchedAddReplicationRequest> {


    public StampedRefSetPayloadSerializer() {
    }


    @Override
    public void write(final Kryo kryo, final Output output, final ClientSessionSubscriptionBatchedAddReplicationRequest object) {

        encode(kryo, output, object);


    }


    public void encode(final Kryo kryo, final Output output, final ClientSessionSubscriptionBatchedAddReplicationRequest object) {

        output.writeLong(object.getTimestamp());
        // The ClientRef carries no class tag, so decode must read it at this position with
        // ClientRef.class.
        kryo.writeObject(output, object.getClientRef());
        output.writeString(object.getClientId());
        // The set's class is recorded, so decode needs no type hint for it.
        kryo.writeClassAndObject(output, object.getSubscriptions());

    }

    @Override
    public ClientSessionSubscriptionBatchedAddReplicationRequest read(final Kryo kryo, final Input input, final Class<ClientSessionSubscriptionBatchedAddReplicationRequest> type) {
        return decode(kryo, input, type);
    }

    public ClientSessionSubscriptionBatchedAddReplicationRequest decode(final Kryo kryo, final Input input, final Class<ClientSessionSubscriptionBatchedAddReplicationRequest> type) {

        long timestamp = input.readLong();
        ClientRef clientRef = kryo.readObject(input, ClientRef.class);
        String clientId = input.readString();
        // Only an ImmutableSet passes this cast; that its elements are Subscriptions is assumed,
        // not checked.
        ImmutableSet<Subscription> subscriptions = (ImmutableSet<Subscription>) kryo.readClassAndObject(input);

        // Constructor arguments follow the stream order: timestamp, client ref, client id, set.
        return new ClientSessionSubscriptionBatchedAddReplicationRequest(timestamp, clientRef, clientId, subscriptions);


    }


}
