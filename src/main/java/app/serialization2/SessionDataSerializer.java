/*
 * Encodes a ClientConnectedBasicRequest as client id, node id, clean-start flag, a variable-length
 * timestamp and optional connection data, and decodes the same five fields in the same order.
 * Unlike the other connected-request serializers here, this layout ends after the connection data,
 * with no expiry interval or trailing block.
 */
package app.serialization2;

import com.esotericsoftware.kryo.Kryo;
import com.esotericsoftware.kryo.Serializer;
import com.esotericsoftware.kryo.io.Input;
import com.esotericsoftware.kryo.io.Output;
import com.hivemq.extension.sdk.api.annotations.NotNull;
import connection.ConnectionData;
import session.request.ClientConnectedBasicRequest;

public class SessionDataSerializer extends Serializer<ClientConnectedBasicRequest> {
    @Override
    public void write(Kryo kryo, Output output, ClientConnectedBasicRequest object) {
        output.writeString(object.getClientId());
        output.writeString(object.getNodeId());
        output.writeBoolean(object.isCleanStart());
        // Written variable-length, so read must use readLong(true) to get the same value back.
        output.writeLong(object.getTimestamp(), true);
        kryo.writeObjectOrNull(output, object.getConnectionInfo(), ConnectionData.class);
    }

    @NotNull
    @Override
    public ClientConnectedBasicRequest read(Kryo kryo, Input input, @NotNull Class<ClientConnectedBasicRequest> type) {

        String clientId = input.readString();
        String nodeId = input.readString();
        boolean isCleanStart = input.readBoolean();
        long connectTs = input.readLong(true);
        ConnectionData connectionData = kryo.readObjectOrNull(input, ConnectionData.class);
        ClientConnectedBasicRequest request =
                new ClientConnectedBasicRequest(isCleanStart, clientId, nodeId, connectTs, connectionData);

        return request;
    }
}
