/*
 * Stores a subscription remove replication request as timestamp, client ref, client id and
 * subscription, and reads them back in that order into a new request. The field order matches
 * StampedRefPayloadSerializer, so the two streams differ only in the request type they rebuild.
 * write and read only forward to encode and decode.
 */
package app.serialization2;

import com.esotericsoftware.kryo.Kryo;
import com.esotericsoftware.kryo.Serializer;
import com.esotericsoftware.kryo.io.Input;
import com.esotericsoftware.kryo.io.Output;
import client.ClientRef;
import app.client.Subscription;
import subscription.ClientSessionSubscriptionRemoveReplicationRequest;

public class StampedRefRecordSerializer extends Serializer<ClientSessionSubscriptionRemoveReplicationRequest> {


    public StampedRefRecordSerializer() {
    }

    @Override
    public void write(final Kryo kryo, final Output output, final ClientSessionSubscriptionRemoveReplicationRequest object) {

        encode(kryo, output, object);


    }


    public void encode(final Kryo kryo, final Output output, final ClientSessionSubscriptionRemoveReplicationRequest object) {

        output.writeLong(object.getTimestamp());
        // Neither the ClientRef nor the Subscription carries a class tag, so decode must name
        // ClientRef.class and Subscription.class at the same positions.
        kryo.writeObject(output, object.getClientRef());
        output.writeString(object.getClientId());
        kryo.writeObject(output, object.getSubscription());

    }

    @Override
    public ClientSessionSubscriptionRemoveReplicationRequest read(final Kryo kryo, final Input input, final Class<ClientSessionSubscriptionRemoveReplicationRequest> type) {
        return decode(kryo, input, type);
    }

    public ClientSessionSubscriptionRemoveReplicationRequest decode(final Kryo kryo, final Input input, final Class<ClientSessionSubscriptionRemoveReplicationRequest> type) {

        // Reading must follow encode step by step: long, ClientRef, string, Subscription.
        long timestamp = input.readLong();
        ClientRef clientRef = kryo.readObject(input, ClientRef.class);
        String clientId = input.readString();
        Subscription subscription = kryo.readObject(input, Subscription.class);
        return new ClientSessionSubscriptionRemoveReplicationRequest(timestamp, clientRef, clientId, subscription);

    }

}
