/*
 * Stores a subscription add replication request as timestamp, client ref, client id and
 * subscription, and reads them back in that order into a new request. The field order matches
 * StampedRefRecordSerializer, so the two streams differ only in the request type they rebuild.
 * write and read only forward to encode and decode.
 */
package app.serialization2;

import com.esotericsoftware.kryo.Kryo;
import com.esotericsoftware.kryo.Serializer;
import com.esotericsoftware.kryo.io.Input;
import com.esotericsoftware.kryo.io.Output;
import client.ClientRef;
import app.client.Subscription;
import subscription.ClientSessionSubscriptionAddReplicationRequest;

public class StampedRefPayloadSerializer extends Serializer<ClientSessionSubscriptionAddReplicationRequest> {


    public StampedRefPayloadSerializer() {
    }

    @Override
    public void write(final Kryo kryo, final Output output, final ClientSessionSubscriptionAddReplicationRequest object) {
        encode(kryo, output, object);
    }

    public void encode(final Kryo kryo, final Output output, final ClientSessionSubscriptionAddReplicationRequest object) {
        output.writeLong(object.getTimestamp());
        // ClientRef and Subscription are both written without class tags, so decode must read each
        // at its position with the exact class.
        kryo.writeObject(output, object.getClientRef());
        output.writeString(object.getClientId());
        kryo.writeObject(output, object.getSubscription());
    }

    @Override
    public ClientSessionSubscriptionAddReplicationRequest read(final Kryo kryo, final Input input, final Class<ClientSessionSubscriptionAddReplicationRequest> type) {
        return decode(kryo, input, type);
    }

    public ClientSessionSubscriptionAddReplicationRequest decode(final Kryo kryo, final Input input, final Class<ClientSessionSubscriptionAddReplicationRequest> type) {
        // Reading must follow encode step by step: long, ClientRef, string, Subscription.
        long timestamp = input.readLong();
        ClientRef clientRef = kryo.readObject(input, ClientRef.class);
        String clientId = input.readString();
        Subscription subscription = kryo.readObject(input, Subscription.class);
        return new ClientSessionSubscriptionAddReplicationRequest(timestamp, clientRef, clientId, subscription);
    }
}
