/*
 * Stores a subscription lookup request for a client session as just the client id string and
 * rebuilds the request from that one string; write and read only forward to encode and decode.
 */
package app.serialization2;

import com.esotericsoftware.kryo.Kryo;
import com.esotericsoftware.kryo.Serializer;
import com.esotericsoftware.kryo.io.Input;
import com.esotericsoftware.kryo.io.Output;
import subscription.ClientSessionSubscriptionGetRequest;

public class NameRecordSerializer extends Serializer<ClientSessionSubscriptionGetRequest> {


    public NameRecordSerializer() {
    }

    @Override
    public void write(final Kryo kryo, final Output output, final ClientSessionSubscriptionGetRequest object) {

        encode(kryo, output, object);


    }


    public void encode(final Kryo kryo, final Output output, final ClientSessionSubscriptionGetRequest object) {

        // Kryo's writeString also accepts null and readString then returns null, so a null client
        // id comes back as null.
        output.writeString(object.getClientId());

    }

    @Override
    public ClientSessionSubscriptionGetRequest read(final Kryo kryo, final Input input, final Class<ClientSessionSubscriptionGetRequest> type) {
        return decode(kryo, input, type);
    }

    public ClientSessionSubscriptionGetRequest decode(final Kryo kryo, final Input input, final Class<ClientSessionSubscriptionGetRequest> type) {

        return new ClientSessionSubscriptionGetRequest(input.readString());

    }
}
