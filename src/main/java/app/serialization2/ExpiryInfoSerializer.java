/*
 * Encodes a ClientDisconnectedRequest as client id, reason, clean-start flag and a fixed-width
 * timestamp; read tolerates input that ends before the timestamp.
 */
package app.serialization2;

import com.esotericsoftware.kryo.Kryo;
import com.esotericsoftware.kryo.Serializer;
import com.esotericsoftware.kryo.io.Input;
import com.esotericsoftware.kryo.io.Output;
import session.request.ClientDisconnectedRequest;

public class ExpiryInfoSerializer extends Serializer<ClientDisconnectedRequest> {
    @Override
    public void write(Kryo kryo, Output output, ClientDisconnectedRequest object) {
        output.writeString(object.getClientId());
        output.writeString(object.getReason());
        output.writeBoolean(object.isCleanStart());
        output.writeLong(object.getTimestamp());
    }

    @Override
    public ClientDisconnectedRequest read(Kryo kryo, Input input, Class<ClientDisconnectedRequest> type) {

        String clientId = input.readString();
        String reason = input.readString();
        // The boolean written from isCleanStart is read back here and passed as the constructor's
        // third argument.
        boolean forced = input.readBoolean();
        ClientDisconnectedRequest req = null;
        // When canReadLong reports too few bytes left, the timestamp is not read and the request
        // gets Long.MAX_VALUE in its place.
        if(input.canReadLong()) {
            long timestamp = input.readLong();
            req = new ClientDisconnectedRequest(clientId, reason, forced, timestamp);
        }
        else {
            // to make serialization backwards compatible
            req = new ClientDisconnectedRequest(clientId, reason, forced, Long.MAX_VALUE);
        }

        return req;
    }
}
