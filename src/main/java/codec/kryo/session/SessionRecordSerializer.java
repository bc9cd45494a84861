/*
 * Serializes SessionInfo with Kryo as clean-start flag, client id, expiry interval and an optional
 * ConnectionData, with no trailing-count field. Kryo's write and read cast and forward to encode
 * and decode, which read fields in the order they were written.
 */
package codec.kryo.session;

import com.esotericsoftware.kryo.Kryo;
import com.esotericsoftware.kryo.Serializer;
import com.esotericsoftware.kryo.io.Input;
import com.esotericsoftware.kryo.io.Output;

import connection.ConnectionData;

import session.ClientInfo;

import session2.SessionInfo;

public class SessionRecordSerializer extends Serializer {

    public SessionRecordSerializer() {
    }

    public void encode(Kryo kryo, Output output, SessionInfo state) {
        output.writeBoolean(state.isCleanStart());
        output.writeString(state.getClientId());
        output.writeLong(state.getExpiryInterval());
        // Only the ConnectionData held by the extra client info is written, and a null extra
        // writes Kryo's null marker.
        kryo.writeObjectOrNull(output, state.getExtra() != null ? state.getExtra().getConnectionData() : null, ConnectionData.class);
    }

    public SessionInfo decode(Kryo kryo, Input input, Class<SessionInfo> aClass) {
        boolean cleanStart = input.readBoolean();
        String clientIdentifier = input.readString();
        long expiryInterval = input.readLong();
        ConnectionData clientInfo1 = kryo.readObjectOrNull(input, ConnectionData.class);

        // A null marker selects the three-argument constructor, so a record written without client
        // info comes back with none. Otherwise the ConnectionData is wrapped in a new ClientInfo.
        if (clientInfo1 == null) {
            return new SessionInfo(
                    cleanStart,
                    clientIdentifier,
                    expiryInterval
            );
        } else {
            return new SessionInfo(
                    cleanStart,
                    clientIdentifier,
                    expiryInterval,
                    new ClientInfo(clientInfo1)
            );
        }
    }


    @Override
    public Object read(Kryo kryo, Input input, Class clazz) {
        return decode(kryo, input, clazz);
    }

    @Override
    public void write(Kryo kryo, Output output, Object o) {
        encode(kryo, output, (SessionInfo) o);
    }
}
