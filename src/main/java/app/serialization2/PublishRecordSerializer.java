/*
 * Encodes a ClientSessionReplicationRequest as a fixed-width timestamp, an optional client
 * reference, the client id and the session; read takes them in that order and passes them to the
 * constructor.
 */
package app.serialization2;

import client.ClientRef;
import com.esotericsoftware.kryo.Kryo;
import com.esotericsoftware.kryo.Serializer;
import com.esotericsoftware.kryo.io.Input;
import com.esotericsoftware.kryo.io.Output;
import session.ClientSession;
import session.request.ClientSessionReplicationRequest;

public class PublishRecordSerializer extends Serializer<ClientSessionReplicationRequest> {
    @Override
    public void write(Kryo kryo, Output output, ClientSessionReplicationRequest object) {
        output.writeLong(object.getTimestamp());
        // writeObjectOrNull adds a null marker, so a request without a client reference reads back
        // with null.
        kryo.writeObjectOrNull(output, object.getClientRef(), ClientRef.class);
        output.writeString(object.getClientId());
        // Unlike the client reference, the session is written without a null marker, so read
        // always expects a session to be present.
        kryo.writeObject(output, object.getSession());
    }

    @Override
    public ClientSessionReplicationRequest read(Kryo kryo, Input input, Class<ClientSessionReplicationRequest> type) {

        long timestamp = input.readLong();
        ClientRef clientRef = kryo.readObjectOrNull(input, ClientRef.class);
        String clientId = input.readString();
        ClientSession session = kryo.readObject(input, ClientSession.class);
        return new ClientSessionReplicationRequest(timestamp, clientRef, clientId, session);
    }
}
