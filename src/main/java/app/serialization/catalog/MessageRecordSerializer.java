/*
 * Encodes and decodes ExtendedSessionState for Kryo as a fixed sequence: clean-start flag,
 * connected node, expiry interval, nullable connection data, nullable expiry override, then an int
 * count of trailing bytes. Kryo calls write and read, which cast and forward to encode and decode.
 * Both sides must keep the same field order, since nothing in the stream names the fields.
 */
package app.serialization.catalog;

import com.esotericsoftware.kryo.Kryo;
import com.esotericsoftware.kryo.Serializer;
import com.esotericsoftware.kryo.io.Input;
import com.esotericsoftware.kryo.io.Output;

import connection.ConnectionData;

import session.ClientInfo;

import session2.ExtendedSessionState;

public class MessageRecordSerializer extends Serializer {

    public MessageRecordSerializer() {
    }

    public void encode(Kryo kryo, Output output, ExtendedSessionState state) {
        output.writeBoolean(state.isCleanStart());
        output.writeString(state.getConnectedNode());
        output.writeLong(state.getSessionExpiryInterval());
        // Only the ConnectionData inside the client data is stored, and a null client data writes
        // Kryo's null marker. Decode wraps a non-null value in a new ClientInfo.
        kryo.writeObjectOrNull(output, state.getClientData() != null ? state.getClientData().getConnectionData() : null, ConnectionData.class);
        kryo.writeObjectOrNull(output, state.getExpiryOverride(), Long.class);

        output.writeInt(0); // length of trailing extra bytes (none written)
    }

    public ExtendedSessionState decode(Kryo kryo, Input input, Class<ExtendedSessionState> aClass) {
        boolean cleanStart = input.readBoolean();
        String connectedNode = input.readString();
        long sessionExpiryInterval = input.readLong();
        ConnectionData clientInfo1 = kryo.readObjectOrNull(input, ConnectionData.class);
        ClientInfo clientInfo = clientInfo1 == null ? null : new ClientInfo(clientInfo1);
        Long expiryOverride = kryo.readObjectOrNull(input, Long.class);

        // skip trailing extra bytes, if any
        int unusedOffset = input.readInt();
        // The trailing count lets a reader drop bytes appended after the known fields. Encode
        // always writes 0, so its own records skip nothing.
        if (unusedOffset > 0) {
            input.readBytes(unusedOffset);
        }

        return new ExtendedSessionState(
                cleanStart,
                connectedNode,
                sessionExpiryInterval,
                clientInfo,
                expiryOverride
        );
    }


    @Override
    public Object read(Kryo kryo, Input input, Class clazz) {
        return decode(kryo, input, clazz);
    }

    @Override
    public void write(Kryo kryo, Output output, Object o) {
        encode(kryo, output, (ExtendedSessionState) o);
    }
}
