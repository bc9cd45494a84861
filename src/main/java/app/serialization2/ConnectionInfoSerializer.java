/*
 * Encodes a ClientConnectedRequest as client id, node id, clean-start flag, variable-length
 * timestamp, optional connection data, optional session expiry interval and a trailing int byte
 * count. The connection data goes through the injected TimestampSerializer in both directions, so
 * writer and reader must be set up alike. The reader treats everything after the connection data
 * as optional, so a record that ends there still decodes, with a null expiry interval.
 */
package app.serialization2;

import codec2.TimestampSerializer;
import com.esotericsoftware.kryo.Kryo;
import com.esotericsoftware.kryo.Serializer;
import com.esotericsoftware.kryo.io.Input;
import com.esotericsoftware.kryo.io.Output;
import com.hivemq.extension.sdk.api.annotations.NotNull;
import connection.ConnectionData;
import javax.inject.Inject;
import session.request.ClientConnectedRequest;

public class ConnectionInfoSerializer extends Serializer<ClientConnectedRequest> {

    @NotNull
    private final TimestampSerializer validator;

    @Inject
    public ConnectionInfoSerializer(@NotNull final TimestampSerializer validator) {
        this.validator = validator;
    }

    @Override
    public void write(@NotNull final Kryo kryo, @NotNull final Output output, @NotNull final ClientConnectedRequest object) {
        output.writeString(object.getClientId());
        output.writeString(object.getNodeId());
        output.writeBoolean(object.isCleanStart());
        // Variable-length encoding; read must use readLong(true) to get the same value back.
        output.writeLong(object.getTimestamp(), true);
        kryo.writeObjectOrNull(output, object.getConnectionInfo(), validator);
        kryo.writeObjectOrNull(output, object.getSessionExpiryInterval(), Long.class);
        // Byte count of a trailing block, always 0 here, so read skips nothing after it.
        output.writeInt(0);
    }

    @Override
    @NotNull
    public ClientConnectedRequest read(
            @NotNull final Kryo kryo,
            @NotNull final Input input,
            @NotNull final Class<ClientConnectedRequest> type) {

        String clientId = input.readString();
        String nodeId = input.readString();
        boolean isCleanStart = input.readBoolean();
        long ts = input.readLong(true);
        ConnectionData connectionData = kryo.readObjectOrNull(input, ConnectionData.class, validator);
        Long sessionExpiryInterval = null;
        if (input.limit() - input.position() > 0) {
            sessionExpiryInterval = kryo.readObjectOrNull(input, Long.class);
            int noss = input.readInt();
            // A positive count, say 3, makes read discard the next 3 bytes so the input ends past
            // the record.
            if (noss > 0) {
                input.readBytes(noss);
            }
        }
        ClientConnectedRequest request =
                new ClientConnectedRequest(isCleanStart, clientId, nodeId, ts, connectionData, sessionExpiryInterval);

        return request;
    }
}
