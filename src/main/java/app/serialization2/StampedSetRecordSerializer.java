/*
 * Stores a batched subscription remove request as timestamp, client id and a class-tagged set of
 * topic strings, and reads them back in that order into a new request. write and read only forward
 * to encode and decode.
 */
package app.serialization2;

import com.esotericsoftware.kryo.Kryo;
import com.esotericsoftware.kryo.Serializer;
import com.esotericsoftware.kryo.io.Input;
import com.esotericsoftware.kryo.io.Output;
import com.google.common.collect.ImmutableSet;
import subscription.ClientSessionSubscriptionBatchedRemoveRequest;

public class StampedSetRecordSerializer extends Serializer<ClientSessionSubscriptionBatchedRemoveRequest> {


    public StampedSetRecordSerializer() {
    }

    @Override
    public void write(final Kryo kryo, final Output output, final ClientSessionSubscriptionBatchedRemoveRequest object) {

        encode(kryo, output, object);


    }


    public void encode(final Kryo kryo, final Output output, final ClientSessionSubscriptionBatchedRemoveRequest object) {

        output.writeLong(object.getTimestamp());
        output.writeString(object.getClientId());
        // The set's class is recorded, so decode reads it with readClassAndObject and no type
        // hint.
        kryo.writeClassAndObject(output, object.getTopics());


    }

    @Override
    public ClientSessionSubscriptionBatchedRemoveRequest read(final Kryo kryo, final Input input, final Class<ClientSessionSubscriptionBatchedRemoveRequest> type) {

        return decode(kryo, input, type);

    }


    public ClientSessionSubscriptionBatchedRemoveRequest decode(final Kryo kryo, final Input input, final Class<ClientSessionSubscriptionBatchedRemoveRequest> type) {

        // Reading must stay in encode's order: long, string, then the set.
        final long timestamp = input.readLong();
        final String clientId = input.readString();
        // Only an ImmutableSet passes this cast; that its elements are strings is assumed, not
        // checked.
        final ImmutableSet<String> topics = (ImmutableSet<String>) kryo.readClassAndObject(input);

        return new ClientSessionSubscriptionBatchedRemoveRequest(timestamp, clientId, topics);

    }
}
