/*
 * Kryo serializer for ClientSessionReplicationRequestV43 that writes and reads the same four-field
 * layout as the version 44 request. The only difference is that the session is a SessionInfo.
 * encode and decode must agree on the order: timestamp, nullable ClientRef, client id string,
 * session.
 */
package codec.entry;

import client.ClientRef;
import replication.clientsession.ClientSessionReplicationRequestV43;
import session2.SessionInfo;

import com.esotericsoftware.kryo.Kryo;
import com.esotericsoftware.kryo.Serializer;
import com.esotericsoftware.kryo.io.Input;
import com.esotericsoftware.kryo.io.Output;

public class ComplexRecordSerializer extends Serializer {

    public void write(Kryo kryo, Output output, Object object) {
        encode(kryo, output, (ClientSessionReplicationRequestV43) object);
    }

    public Object read(Kryo kryo, Input input, Class aClass) {
        return decode(kryo, input, aClass);
    }

    public ClientSessionReplicationRequestV43 decode(Kryo kryo, Input input, Class<ClientSessionReplicationRequestV43> aClass) {
        long timestamp = input.readLong();
        // writeObjectOrNull in encode writes a null marker first, so a missing ClientRef is
        // restored as null here.
        ClientRef key = kryo.readObjectOrNull(input, ClientRef.class);
        String value = input.readString();
        // Plain readObject expects a non-null value, matching writeObject in encode, which rejects
        // null.
        SessionInfo session = kryo.readObject(input, SessionInfo.class);

        return new ClientSessionReplicationRequestV43(timestamp, key, value, session);
    }

    public void encode(Kryo kryo, Output output, ClientSessionReplicationRequestV43 record) {
        output.writeLong(record.getTimestamp());
        kryo.writeObjectOrNull(output, record.getClientRef(), ClientRef.class);
        output.writeString(record.getClientId());
        kryo.writeObject(output, record.getSession());
    }
}
