/*
 * Encodes a PersistedClient as five scalar fields, two nullable expiry Longs and a trailing
 * length-prefixed block of extra data, and decodes them in the same order.
 * ClientEntitySetSerializer calls writeClientEntity and readClientEntity for each set element, so
 * this layout is also the layout of every entry there.
 */
package app.serialization.catalog;

import com.esotericsoftware.kryo.Kryo;
import com.esotericsoftware.kryo.Serializer;
import com.esotericsoftware.kryo.io.Input;
import com.esotericsoftware.kryo.io.Output;
import com.hivemq.extension.sdk.api.annotations.NotNull;

import clients.PersistedClient;

public class ClientEntitySerializer extends Serializer {

    public void writeClientEntity(@NotNull Kryo kryo, @NotNull Output output, @NotNull PersistedClient object) {
        output.writeString(object.getClientId());
        output.writeBoolean(object.isConnected());
        output.writeString(object.getIpAddress());
        output.writeString(object.getPassword());
        output.writeString(object.getUsername());
        // writeObjectOrNull puts a null marker before the value, so a null expiry reads back as
        // null rather than as a number.
        kryo.writeObjectOrNull(output, object.getSessionExpiry(), Long.class);
        kryo.writeObjectOrNull(output, object.getMessageExpiry(), Long.class);
        // length of the trailing extra data, none is written
        output.writeInt(0);
    }

    @NotNull
    public PersistedClient readClientEntity(@NotNull Kryo kryo, @NotNull Input input, @NotNull Class<PersistedClient> type) {
        final String clientId = input.readString();
        final boolean connected = input.readBoolean();
        final String ipAddress = input.readString();
        final String password = input.readString();
        final String username = input.readString();
        final Long sessionExpires = kryo.readObjectOrNull(input, Long.class);
        final Long messageExpires = kryo.readObjectOrNull(input, Long.class);
        // The writer always puts 0 here. Given a positive length, the reader skips that many bytes
        // after the known fields; zero or a negative length skips nothing.
        final int extraDataLength = input.readInt();
        if (extraDataLength >= 1) {
            input.skip(extraDataLength);
        }
        return new PersistedClient(clientId, connected, ipAddress, password, username, sessionExpires, messageExpires);
    }

    @Override
    @NotNull
    public Object read(@NotNull Kryo kryo, @NotNull Input input, @NotNull Class aClass) {
        return readClientEntity(kryo, input, aClass);
    }

    @Override
    public void write(@NotNull Kryo kryo, @NotNull Output output, @NotNull Object o) {
        writeClientEntity(kryo, output, (PersistedClient) o);
    }
}
