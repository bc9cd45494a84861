package app.serialization.catalog;

import com.esotericsoftware.kryo.Kryo;
import com.esotericsoftware.kryo.Serializer;
import com.esotericsoftware.kryo.io.Input;
import com.esotericsoftware.kryo.io.Output;
import com.hivemq.extension.sdk.api.annotations.NotNull;

import javax.inject.Inject;

import codec2.TimestampSerializer;

import connection.ConnectionData;

import session.ClientSession;
import session.ClientInfo;

/**
 * Encodes a ClientSession. Connection data is the only part of its client data that is stored, and
 * a length-prefixed trailing block follows for appended fields.
 */
public class PublishMessageSerializer extends Serializer {

    private final @NotNull TimestampSerializer keySerializer;

    @Inject
    public PublishMessageSerializer(@NotNull TimestampSerializer keySerializer) {
        this.keySerializer = keySerializer;
    }

    public void writePublish(@NotNull Kryo kryo, @NotNull Output output, @NotNull ClientSession object) {
        output.writeBoolean(object.isCleanStart());
        output.writeString(object.getConnectedNode());
        output.writeLong(object.getSessionExpiryInterval());
        final ConnectionData connectionData;
        final ClientInfo clientData = object.getClientData();
        // A session without client data is written with a null connection-data marker.
        if (clientData == null) {
            connectionData = null;
        } else {
            connectionData = clientData.getConnectionData();
        }
        // Nullable and written with a null marker. The read side must use readObjectOrNull with
        // the same serializer.
        kryo.writeObjectOrNull(output, connectionData, keySerializer);
        kryo.writeObjectOrNull(output, object.getExpiryOverride(), Long.class);
        // length of the trailing extra data, none is written
        output.writeInt(0);
    }

    @NotNull
    public ClientSession readPublish(@NotNull Kryo kryo, @NotNull Input input, @NotNull Class<ClientSession> type) {
        final boolean cleanStart = input.readBoolean();
        final String connectedNode = input.readString();
        final long sessionExpiryInterval = input.readLong();
        final ConnectionData connectionData = kryo.readObjectOrNull(input, ConnectionData.class, keySerializer);
        final ClientInfo clientData;
        // A null connection data gives null client data. Otherwise a new ClientInfo is built from
        // the connection data alone.
        if (connectionData == null) {
            clientData = null;
        } else {
            clientData = new ClientInfo(connectionData);
        }
        final Long expiryOverride = kryo.readObjectOrNull(input, Long.class);
        final int extraDataLength = input.readInt();
        // Skips trailing data written by encoders that append fields. A zero or negative length
        // skips nothing.
        if (extraDataLength >= 1) {
            input.skip(extraDataLength);
        }
        return new ClientSession(cleanStart, connectedNode, sessionExpiryInterval, clientData, expiryOverride);
    }

    @Override
    @NotNull
    public Object read(@NotNull Kryo kryo, @NotNull Input input, @NotNull Class aClass) {
        return readPublish(kryo, input, aClass);
    }

    @Override
    public void write(@NotNull Kryo kryo, @NotNull Output output, @NotNull Object o) {
        writePublish(kryo, output, (ClientSession) o);
    }
}
