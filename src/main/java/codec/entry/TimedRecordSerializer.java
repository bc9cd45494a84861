/*
 * Kryo serializer for ClientSessionForcePutRequestV43. It writes the client id, the timestamp and
 * then the SessionInfo, and reads them back in that order. Kryo enters through write and read,
 * which just cast and delegate.
 */
package codec.entry;

import replication.clientsession.ClientSessionForcePutRequestV43;
import session2.SessionInfo;

import com.esotericsoftware.kryo.Kryo;
import com.esotericsoftware.kryo.Serializer;
import com.esotericsoftware.kryo.io.Input;
import com.esotericsoftware.kryo.io.Output;
import com.hivemq.extension.sdk.api.annotations.NotNull;

public class TimedRecordSerializer extends Serializer {

    public void write(Kryo kryo, Output output, Object object) {
        encode(kryo, output, (ClientSessionForcePutRequestV43) object);
    }

    public Object read(@NotNull Kryo kryo, Input input, @NotNull Class aClass) {
        return decode(kryo, input, aClass);
    }

    @NotNull
    public ClientSessionForcePutRequestV43 decode(@NotNull Kryo kryo, Input input, @NotNull Class<ClientSessionForcePutRequestV43> aClass) {
        String key = input.readString();
        long timestamp = input.readLong();

        SessionInfo value = kryo.readObject(input, SessionInfo.class);
        // The constructor argument order (id, session, timestamp) differs from the wire order (id,
        // timestamp, session). Keep the read order matched to encode rather than to the
        // constructor.
        return new ClientSessionForcePutRequestV43(key, value, timestamp);
    }

    public void encode(Kryo kryo, Output output, ClientSessionForcePutRequestV43 record) {
        output.writeString(record.getClientId());
        output.writeLong(record.getTimestamp());

        // No class tag is written and writeObject rejects null, so a request with a null session
        // cannot be encoded.
        kryo.writeObject(output, record.getSession());
    }
}
