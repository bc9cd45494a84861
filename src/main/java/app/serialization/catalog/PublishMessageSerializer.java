/*
 * Encodes a ClientSession in one of two forms. A plain session has a clean-start flag, node,
 * expiry interval, optional connection data and an optional expiry override; a subscriber session
 * is marked by a non-null client id. The plain fields are always written first, followed by an int
 * length and that many bytes of subscriber data, which is zero bytes for a plain session.
 * readPublish reads the plain fields, then uses the length to choose which ClientSession
 * constructor to call.
 */
package app.serialization.catalog;

import com.esotericsoftware.kryo.Kryo;
import com.esotericsoftware.kryo.Serializer;
import com.esotericsoftware.kryo.io.Input;
import com.esotericsoftware.kryo.io.Output;
import com.google.common.primitives.ImmutableIntArray;
import com.hivemq.extension.sdk.api.annotations.NotNull;

import javax.inject.Inject;

import codec2.TimestampSerializer;

import connection.ConnectionData;

import app.session.SessionExpiry;
import session.ClientSession;
import session.ClientInfo;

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
        // A session without ClientInfo writes null connection data, and the reader then leaves
        // clientData null as well.
        if (clientData == null) {
            connectionData = null;
        } else {
            connectionData = clientData.getConnectionData();
        }
        kryo.writeObjectOrNull(output, connectionData, keySerializer);
        kryo.writeObjectOrNull(output, object.getExpiryOverride(), Long.class);
        // length of the trailing extra data: the subscriber fields of a subscriber session (one
        // with a client id), none otherwise
        if (object.getClientId() == null) {
            output.writeInt(0);
            return;
        }
        // The subscriber fields go to a separate buffer first because their byte length must be
        // written ahead of them. 64 bytes is the starting size, and -1 lets the buffer grow
        // without a limit.
        final Output subscriber = new Output(64, -1);
        subscriber.writeString(object.getClientId());
        subscriber.writeInt(object.getQos());
        // createFlags packs three booleans into one byte. readPublish decodes bits 1, 2 and 4 and
        // passes them to SessionExpiry.of in this same argument order.
        subscriber.writeByte(SessionExpiry.createFlags(object.isShared(), object.isRetainAsPublished(), object.isNoLocal()));
        subscriber.writeString(object.getGroupName());
        final int[] subscriptionIds = object.getSubscriptionIds().toArray();
        subscriber.writeInt(subscriptionIds.length);
        subscriber.writeInts(subscriptionIds);
        subscriber.writeString(object.getTopicFilter());
        // position is the number of bytes written to the temporary buffer, so the length prefix
        // and the copied bytes agree. For example, a 30-byte block writes 30 and then buffer bytes
        // 0 to 29.
        output.writeInt(subscriber.position());
        output.writeBytes(subscriber.getBuffer(), 0, subscriber.position());
    }

    @NotNull
    public ClientSession readPublish(@NotNull Kryo kryo, @NotNull Input input, @NotNull Class<ClientSession> type) {
        final boolean cleanStart = input.readBoolean();
        final String connectedNode = input.readString();
        final long sessionExpiryInterval = input.readLong();
        final ConnectionData connectionData = kryo.readObjectOrNull(input, ConnectionData.class, keySerializer);
        final ClientInfo clientData;
        if (connectionData == null) {
            clientData = null;
        } else {
            clientData = new ClientInfo(connectionData);
        }
        final Long expiryOverride = kryo.readObjectOrNull(input, Long.class);
        final int extraDataLength = input.readInt();
        // The trailing data holds the subscriber fields of a subscriber session. A zero or
        // negative length means a plain session.
        if (extraDataLength >= 1) {
            // Reading exactly the prefixed byte count into its own Input keeps the outer stream
            // aligned, even if the block holds more than the fields read below.
            final Input subscriber = new Input(input.readBytes(extraDataLength));
            final String clientId = subscriber.readString();
            final int qos = subscriber.readInt();
            final byte flags = subscriber.readByte();
            final String groupName = subscriber.readString();
            final int[] subscriptionIds = subscriber.readInts(subscriber.readInt());
            final String topicFilter = subscriber.readString();
            // A subscriber session is built only from the block's fields; the plain fields above
            // are read so that the stream reaches the block.
            return new ClientSession(clientId, qos, SessionExpiry.of((flags & 1) != 0, (flags & 2) != 0, (flags & 4) != 0),
                    groupName, ImmutableIntArray.copyOf(subscriptionIds), topicFilter);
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
