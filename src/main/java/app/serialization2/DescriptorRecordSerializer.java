/*
 * Converts a forced client disconnect request to and from a Kryo stream as a fixed run of fields:
 * client id, force flag, reason number, session id, timestamp, connection-info number and notes.
 * write and read only forward to the public encode and decode, which hold the layout. decode reads
 * the fields back in the same order and can stop after the force flag or after the timestamp,
 * filling in defaults so a shorter record still yields a request.
 */
package app.serialization2;

import com.esotericsoftware.kryo.Kryo;
import com.esotericsoftware.kryo.Serializer;
import com.esotericsoftware.kryo.io.Input;
import com.esotericsoftware.kryo.io.Output;
import com.hivemq.extension.sdk.api.annotations.NotNull;
import app.clientsession.ClientSessionPersistence;
import disconnect.DisconnectReason;
import session.request.ForceClientDisconnectRequest;

public class DescriptorRecordSerializer extends Serializer<ForceClientDisconnectRequest> {


    public DescriptorRecordSerializer() {
    }

    @Override
    public void write(@NotNull final Kryo kryo, @NotNull final Output output, final @NotNull ForceClientDisconnectRequest object) {
        encode(kryo, output, object);
    }

    public void encode(@NotNull final Kryo kryo, @NotNull final Output output, @NotNull final ForceClientDisconnectRequest object) {

        output.writeString(object.getClientId());
        output.writeBoolean(object.isForce());
        output.writeInt(object.getReason().getNumber());
        output.writeString(object.getSessionId());
        output.writeLong(object.getTimestamp());
        // An int cannot be null, so a missing connection info is stored as -1 and decode turns -1
        // back into null; a DisconnectReason whose number is -1 would also come back as null.
        output.writeInt(object.getConnectionInfo() != null ? object.getConnectionInfo().getNumber() : -1);
        output.writeString(object.getNotes());

    }


    @Override
    public @NotNull ForceClientDisconnectRequest read(final @NotNull Kryo kryo, final @NotNull Input input, final @NotNull Class<@NotNull ForceClientDisconnectRequest> type) {
        return decode(kryo, input, type);
    }

    public @NotNull ForceClientDisconnectRequest decode(final @NotNull Kryo kryo, final @NotNull Input input, final @NotNull Class<@NotNull ForceClientDisconnectRequest> type) {


        final String clientId = input.readString();
        final boolean force = input.readBoolean();

        // shorter data from older writers stops after the force flag
        if (!input.canReadInt()) {
            // With nothing after the flag, the source defaults to EXTENSION, the session id to
            // null and the timestamp to Long.MAX_VALUE.
            return new ForceClientDisconnectRequest(clientId, force, ClientSessionPersistence.DisconnectSource.EXTENSION, null, Long.MAX_VALUE);
        }

        // The written reason number is mapped back through DisconnectSource.fromNumber, so both
        // sides must share that numbering.
        final ClientSessionPersistence.DisconnectSource reason = ClientSessionPersistence.DisconnectSource.fromNumber(input.readInt());

        final String sessionId = input.readString();
        final long timestamp = input.readLong();

        // This is the second cut-off point: a record that ends after the timestamp gets the
        // five-argument constructor, with no connection info or notes.
        if (!input.canReadInt()) {
            return new ForceClientDisconnectRequest(clientId, force, reason, sessionId, timestamp);
        }

        final int disconnectReason = input.readInt();

        final DisconnectReason connectionInfo = disconnectReason != -1 ? DisconnectReason.fromNumber(disconnectReason) : null;
        final String notes = input.readString();

        return new ForceClientDisconnectRequest(clientId, force, reason, sessionId, timestamp, connectionInfo, notes);

    }

}
