/*
 * Encodes a ClientConnectedRequest44 with the same field order as ConnectionInfoSerializer: client
 * id, node id, clean-start flag, variable-length timestamp, optional connection data, optional
 * expiry interval and an int byte count. The connection data goes through Kryo's registered
 * ConnectionData serializer instead of an injected one. The reader treats the expiry interval and
 * byte count as optional and reads them only when bytes remain.
 */
package app.serialization2;

import com.esotericsoftware.kryo.Kryo;
import com.esotericsoftware.kryo.Serializer;
import com.esotericsoftware.kryo.io.Input;
import com.esotericsoftware.kryo.io.Output;
import com.hivemq.extension.sdk.api.annotations.NotNull;
import connection.ConnectionData;
import session.request.ClientConnectedRequest44;

public class SessionRecordSerializer extends Serializer<ClientConnectedRequest44> {
    @Override
    public void write(Kryo kryo, Output output, ClientConnectedRequest44 object) {
        output.writeString(object.getClientId());
        output.writeString(object.getNodeId());
        output.writeBoolean(object.isCleanStart());
        output.writeLong(object.getTimestamp(), true);
        kryo.writeObjectOrNull(output, object.getConnectionInfo(), ConnectionData.class);
        kryo.writeObjectOrNull(output, object.getSessionExpiryInterval(), Long.class);
        // Trailing block length, always 0 on write; read discards as many bytes as this count
        // gives.
        output.writeInt(0);
    }

    @NotNull
    @Override
    public ClientConnectedRequest44 read(Kryo kryo, Input input, @NotNull Class<ClientConnectedRequest44> type) {

        String clientId = input.readString();
        String nodeId = input.readString();
        boolean isCleanStart = input.readBoolean();
        long connectTs = input.readLong(true);
        ConnectionData connectionData = kryo.readObjectOrNull(input, ConnectionData.class);
        Long sessionExpiryInterval = null;
        // With no bytes left after the connection data, sessionExpiryInterval stays null and
        // neither optional field is read.
        if (input.limit() - input.position() > 0) {
            sessionExpiryInterval = kryo.readObjectOrNull(input, Long.class);
            int noss = input.readInt();
            if (noss > 0) {
                input.readBytes(noss);
            }
        }
        ClientConnectedRequest44 request =
                new ClientConnectedRequest44(isCleanStart, clientId, nodeId, connectTs, connectionData, sessionExpiryInterval);

        return request;
    }
}
