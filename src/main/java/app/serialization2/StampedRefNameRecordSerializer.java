/*
 * Stores a remove-all replication request for a client's subscriptions as timestamp, client ref
 * and client id, and reads them back in that order into a new request. write and read only forward
 * to encode and decode.
 */
package app.serialization2;

import com.esotericsoftware.kryo.Kryo;
import com.esotericsoftware.kryo.Serializer;
import com.esotericsoftware.kryo.io.Input;
import com.esotericsoftware.kryo.io.Output;
import client.ClientRef;
import subscription.ClientSessionSubscriptionRemoveAllReplicationRequest;

public class StampedRefNameRecordSerializer extends Serializer<ClientSessionSubscriptionRemoveAllReplicationRequest> {


    public StampedRefNameRecordSerializer() {
    }

    @Override
    public void write(final Kryo kryo, final Output output, final ClientSessionSubscriptionRemoveAllReplicationRequest object) {

        encode(kryo, output, object);


    }


    public void encode(final Kryo kryo, final Output output, final ClientSessionSubscriptionRemoveAllReplicationRequest object) {

        output.writeLong(object.getTimestamp());
        // The ClientRef sits between the long and the string with no class tag, so decode must
        // read it at this exact position with ClientRef.class.
        kryo.writeObject(output, object.getClientRef());
        output.writeString(object.getClientId());

    }

    @Override
    public ClientSessionSubscriptionRemoveAllReplicationRequest read(final Kryo kryo, final Input input, final Class<ClientSessionSubscriptionRemoveAllReplicationRequest> type) {
        return decode(kryo, input, type);
    }

    public ClientSessionSubscriptionRemoveAllReplicationRequest decode(final Kryo kryo, final Input input, final Class<ClientSessionSubscriptionRemoveAllReplicationRequest> type) {


        // Reading the string before the ClientRef would misparse every field after the timestamp.
        long timestamp = input.readLong();
        ClientRef clientRef = kryo.readObject(input, ClientRef.class);
        String clientId = input.readString();
        // Constructor arguments follow the stream order: timestamp, client ref, client id.
        return new ClientSessionSubscriptionRemoveAllReplicationRequest(timestamp, clientRef, clientId);

    }

}
