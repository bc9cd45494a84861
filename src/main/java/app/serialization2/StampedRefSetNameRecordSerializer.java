/*
 * Stores a subscription replication request as client id, timestamp, client ref and a class-tagged
 * subscription set, and reads them back in that order. Unlike the other stamped serializers here,
 * the stream starts with the client id rather than the timestamp. write and read only forward to
 * encode and decode.
 */
package app.serialization2;

import app.client.Subscription;
import com.esotericsoftware.kryo.Kryo;
import com.esotericsoftware.kryo.Serializer;
import com.esotericsoftware.kryo.io.Input;
import com.esotericsoftware.kryo.io.Output;
import com.google.common.collect.ImmutableSet;
import client.ClientRef;
import subscription.ClientSessionSubscriptionReplicationRequest;

public class StampedRefSetNameRecordSerializer extends Serializer<ClientSessionSubscriptionReplicationRequest> {


    public StampedRefSetNameRecordSerializer() {
    }

    @Override
    public void write(final Kryo kryo, final Output output, final ClientSessionSubscriptionReplicationRequest object) {

        encode(kryo, output, object);


    }


    public void encode(final Kryo kryo, final Output output, final ClientSessionSubscriptionReplicationRequest object) {


        // The client id comes first here, before the timestamp; decode mirrors this, so copying
        // another serializer's read order would misparse the stream.
        output.writeString(object.getClientId());
        output.writeLong(object.getTimestamp());
        // The ClientRef is written without a class tag and must be read with ClientRef.class at
        // this same position.
        kryo.writeObject(output, object.getClientRef());
        kryo.writeClassAndObject(output, object.getSubscriptions());

    }

    @Override
    public ClientSessionSubscriptionReplicationRequest read(final Kryo kryo, final Input input, final Class<ClientSessionSubscriptionReplicationRequest> type) {
        return decode(kryo, input, type);
    }


    public ClientSessionSubscriptionReplicationRequest decode(final Kryo kryo, final Input input, final Class<ClientSessionSubscriptionReplicationRequest> type) {


        String clientId = input.readString();
        long timestamp = input.readLong();
        ClientRef clientRef = kryo.readObject(input, ClientRef.class);
        // Subscriptions read back as whatever set class was recorded, and only ImmutableSet passes this
        // cast.
        ImmutableSet<Subscription> topics = (ImmutableSet<Subscription>) kryo.readClassAndObject(input);

        // The constructor takes the timestamp first, so argument order differs from the stream
        // order.
        return new ClientSessionSubscriptionReplicationRequest(timestamp, clientRef, clientId, topics);

    }
}
