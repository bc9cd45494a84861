/*
 * Stores a subscription remove request as timestamp, client id and its topic wrapped in a
 * Subscription, and on read unwraps the topic again. The byte layout therefore has the same field
 * order as StampedPayloadSerializer: a long, a string, then a Subscription. write and read only
 * forward to encode and decode.
 */
package app.serialization2;

import com.esotericsoftware.kryo.Kryo;
import com.esotericsoftware.kryo.Serializer;
import com.esotericsoftware.kryo.io.Input;
import com.esotericsoftware.kryo.io.Output;
import app.client.Subscription;
import subscription.ClientSessionSubscriptionRemoveRequest;

public class StampedFilterRecordSerializer extends Serializer<ClientSessionSubscriptionRemoveRequest> {


    public StampedFilterRecordSerializer() {
    }

    @Override
    public void write(final Kryo kryo, final Output output, final ClientSessionSubscriptionRemoveRequest object) {

        encode(kryo, output, object);


    }


    public void encode(final Kryo kryo, final Output output, final ClientSessionSubscriptionRemoveRequest object) {

        output.writeLong(object.getTimestamp());
        output.writeString(object.getClientId());
        // the topic travels wrapped in a subscription
        kryo.writeObject(output, Subscription.fromTopic(object.getTopic()));

    }

    @Override
    public ClientSessionSubscriptionRemoveRequest read(final Kryo kryo, final Input input, final Class<ClientSessionSubscriptionRemoveRequest> type) {
        return decode(kryo, input, type);
    }

    public ClientSessionSubscriptionRemoveRequest decode(final Kryo kryo, final Input input, final Class<ClientSessionSubscriptionRemoveRequest> type) {


        // Fields are read in exactly the order encode wrote them: long, string, Subscription.
        long timestamp = input.readLong();
        String clientId = input.readString();
        // The Subscription has no class tag, so it must be read by naming Subscription.class; only
        // its topic is kept for the rebuilt request.
        Subscription subscription = kryo.readObject(input, Subscription.class);
        return new ClientSessionSubscriptionRemoveRequest(timestamp, clientId, subscription.getTopic());

    }

}
