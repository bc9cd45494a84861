/*
 * Stores a subscription add request as timestamp, client id and subscription, and reads them back
 * in that same order into a new request; write and read only forward to encode and decode.
 */
package app.serialization2;

import com.esotericsoftware.kryo.Kryo;
import com.esotericsoftware.kryo.Serializer;
import com.esotericsoftware.kryo.io.Input;
import com.esotericsoftware.kryo.io.Output;
import app.client.Subscription;
import subscription.ClientSessionSubscriptionAddRequest;

public class StampedPayloadSerializer extends Serializer<ClientSessionSubscriptionAddRequest> {


    public StampedPayloadSerializer() {
    }

    @Override
    public void write(final Kryo kryo, final Output output, final ClientSessionSubscriptionAddRequest object) {
        encode(kryo, output, object);
    }

    public void encode(final Kryo kryo, final Output output, final ClientSessionSubscriptionAddRequest object) {
        output.writeLong(object.getTimestamp());
        output.writeString(object.getClientId());
        // writeObject puts no class tag before the subscription, so decode has to read it by
        // naming Subscription.class.
        kryo.writeObject(output, object.getSubscription());
    }

    @Override
    public ClientSessionSubscriptionAddRequest read(final Kryo kryo, final Input input, final Class<ClientSessionSubscriptionAddRequest> type) {
        return decode(kryo, input, type);
    }

    public ClientSessionSubscriptionAddRequest decode(final Kryo kryo, final Input input, final Class<ClientSessionSubscriptionAddRequest> type) {
        // Read order must mirror encode: the long, then the string, then the Subscription.
        long timestamp = input.readLong();
        String clientId = input.readString();
        Subscription subscription = kryo.readObject(input, Subscription.class);
        return new ClientSessionSubscriptionAddRequest(timestamp, clientId, subscription);
    }
}
