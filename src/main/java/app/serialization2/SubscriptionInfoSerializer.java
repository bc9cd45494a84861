/*
 * Encodes a ClientSessionForcePutRequest as client id, fixed-width timestamp and session, and
 * decodes them in that same order.
 */
package app.serialization2;

import com.esotericsoftware.kryo.Kryo;
import com.esotericsoftware.kryo.Serializer;
import com.esotericsoftware.kryo.io.Input;
import com.esotericsoftware.kryo.io.Output;
import com.hivemq.extension.sdk.api.annotations.NotNull;
import session.ClientSession;
import session.request.ClientSessionForcePutRequest;

public class SubscriptionInfoSerializer extends Serializer<ClientSessionForcePutRequest> {
    @Override
    public void write(Kryo kryo, Output output, ClientSessionForcePutRequest object) {
        output.writeString(object.getClientId());
        output.writeLong(object.getTimestamp());
        // The session uses writeObject without a class tag, so read names ClientSession
        // explicitly.
        kryo.writeObject(output, object.getSession());
    }

    @NotNull
    @Override
    public ClientSessionForcePutRequest read(
            @NotNull Kryo kryo, Input input, @NotNull Class<ClientSessionForcePutRequest> type) {

        String clientId = input.readString();
        long timestamp = input.readLong();
        ClientSession session = kryo.readObject(input, ClientSession.class);
        // The constructor takes the session before the timestamp, the reverse of the order on the
        // wire.
        return new ClientSessionForcePutRequest(clientId,  session, timestamp);
    }

}
