/*
 * Stores a batched subscription remove replication request as timestamp, vector clock, client id
 * and a class-tagged set of topic strings, and reads them back in that order into a new request.
 * write and read only forward to encode and decode.
 */
package app.serialization2;

import com.esotericsoftware.kryo.Kryo;
import com.esotericsoftware.kryo.Serializer;
import com.esotericsoftware.kryo.io.Input;
import com.esotericsoftware.kryo.io.Output;
import com.google.common.collect.ImmutableSet;
import client.ClientRef;
import subscription.ClientSessionSubscriptionBatchedRemoveReplicationRequest;

public class StampedRefSetRecordSerializer extends Serializer<ClientSessionSubscriptionBatchedRemoveReplicationRequest> {


    public StampedRefSetRecordSerializer() {
    }

    @Override
    public void write(final Kryo kryo, final Output output, final ClientSessionSubscriptionBatchedRemoveReplicationRequest object) {

        encode(kryo, output, object);


    }


    public void encode(final Kryo kryo, final Output output, final ClientSessionSubscriptionBatchedRemoveReplicationRequest object) {

        output.writeLong(object.getTimestamp());
        // The vector clock is written with no class tag and decode reads it with ClientRef.class,
        // so what getVectorClock returns must be readable as a ClientRef.
        kryo.writeObject(output, object.getVectorClock());
        output.writeString(object.getClientId());
        // The topic set carries its class, so decode reads it with readClassAndObject and no type
        // hint.
        kryo.writeClassAndObject(output, object.getTopics());


    }

    @Override
    public ClientSessionSubscriptionBatchedRemoveReplicationRequest read(final Kryo kryo, final Input input, final Class<ClientSessionSubscriptionBatchedRemoveReplicationRequest> type) {

        return decode(kryo, input, type);

    }


    public ClientSessionSubscriptionBatchedRemoveReplicationRequest decode(final Kryo kryo, final Input input, final Class<ClientSessionSubscriptionBatchedRemoveReplicationRequest> type) {

        final long timestamp = input.readLong();
        // Reading must stay in encode's order: long, ClientRef, string, then the set.
        final ClientRef vectorClock = kryo.readObject(input, ClientRef.class);
        final String clientId = input.readString();
        // Only an ImmutableSet passes this cast; that its elements are strings is assumed, not
        // checked.
        final ImmutableSet<String> topics = (ImmutableSet<String>) kryo.readClassAndObject(input);

        return new ClientSessionSubscriptionBatchedRemoveReplicationRequest(timestamp, vectorClock, clientId, topics);

    }
}
