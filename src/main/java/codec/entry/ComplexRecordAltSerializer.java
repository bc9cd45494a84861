/*
 * Kryo serializer that turns a ClientSessionReplicationRequest44 into four fields and back. Kryo
 * calls write and read, which cast or pass the class through to encode and decode. Those two must
 * keep the same field order: timestamp, nullable client reference, client id string, then the
 * ExtendedSessionState.
 */
package codec.entry;

import client.ClientRef;
import session.request.ClientSessionReplicationRequest44;
import session2.ExtendedSessionState;

import com.esotericsoftware.kryo.Kryo;
import com.esotericsoftware.kryo.Serializer;
import com.esotericsoftware.kryo.io.Input;
import com.esotericsoftware.kryo.io.Output;

public class ComplexRecordAltSerializer extends Serializer {

    public void write(Kryo kryo, Output output, Object object) {
        encode(kryo, output, (ClientSessionReplicationRequest44) object);
    }

    public Object read(Kryo kryo, Input input, Class aClass) {
        return decode(kryo, input, aClass);
    }

    public ClientSessionReplicationRequest44 decode(Kryo kryo, Input input, Class<ClientSessionReplicationRequest44> aClass) {
        long timestamp = input.readLong();
        // readObjectOrNull pairs with writeObjectOrNull in encode, which puts a null marker before
        // the value, so a missing ClientRef comes back as null.
        ClientRef key = kryo.readObjectOrNull(input, ClientRef.class);
        String value = input.readString();
        // readObject has no null marker, so encode must have written a non-null session.
        ExtendedSessionState session = kryo.readObject(input, ExtendedSessionState.class);

        return new ClientSessionReplicationRequest44(timestamp, key, value, session);
    }

    public void encode(Kryo kryo, Output output, ClientSessionReplicationRequest44 record) {
        output.writeLong(record.getTimestamp());
        kryo.writeObjectOrNull(output, record.getClientRef(), ClientRef.class);
        output.writeString(record.getClientId());
        kryo.writeObject(output, record.getReplicationSession());
    }
}
