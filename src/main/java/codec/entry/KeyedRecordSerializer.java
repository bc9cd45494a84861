/*
 * Kryo serializer for ClientSessionForcePutRequestV44. On the wire the request is the client id,
 * then its timestamp, then the ExtendedSessionState through Kryo's registered serializer. decode
 * reads those three fields in that same order.
 */
package codec.entry;

import replication.clientsession.ClientSessionForcePutRequestV44;
import session2.ExtendedSessionState;

import com.esotericsoftware.kryo.Kryo;
import com.esotericsoftware.kryo.Serializer;
import com.esotericsoftware.kryo.io.Input;
import com.esotericsoftware.kryo.io.Output;
import com.hivemq.extension.sdk.api.annotations.NotNull;

public class KeyedRecordSerializer extends Serializer {

    public void write(Kryo kryo, Output output, Object object) {
        encode(kryo, output, (ClientSessionForcePutRequestV44) object);
    }

    public Object read(Kryo kryo, Input input, @NotNull Class aClass) {
        return decode(kryo, input, aClass);
    }

    @NotNull
    public ClientSessionForcePutRequestV44 decode(Kryo kryo, Input input, @NotNull Class<ClientSessionForcePutRequestV44> aClass) {
        String key = input.readString();
        long timestamp = input.readLong();
        ExtendedSessionState value = kryo.readObject(input, ExtendedSessionState.class);
        // The constructor takes id, session, timestamp, which is not the wire order of id,
        // timestamp, session. Reordering either side would mix up the fields.
        return new ClientSessionForcePutRequestV44(key, value, timestamp);
    }

    public void encode(Kryo kryo, Output output, ClientSessionForcePutRequestV44 record) {
        output.writeString(record.getClientId());
        output.writeLong(record.getTimestamp());

        // writeObject rejects a null session, and writes no class tag, so decode must name
        // ExtendedSessionState itself.
        kryo.writeObject(output, record.getSession());
    }
}
