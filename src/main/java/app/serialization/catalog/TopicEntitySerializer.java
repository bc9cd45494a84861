/*
 * Encodes a ClientInfo as client id, connected flag, IP address, password and username, and reads
 * the five back in the same order into a new ClientInfo. The layout matches the first five fields
 * of ClientEntitySerializer but has no expiry values and no trailing length, so bytes from one
 * cannot be read by the other.
 */
package app.serialization.catalog;

import com.esotericsoftware.kryo.Kryo;
import com.esotericsoftware.kryo.Serializer;
import com.esotericsoftware.kryo.io.Input;
import com.esotericsoftware.kryo.io.Output;
import com.hivemq.extension.sdk.api.annotations.NotNull;

import clients.ClientInfo;

public class TopicEntitySerializer extends Serializer {

    public void writeTopicEntity(@NotNull Kryo kryo, @NotNull Output output, @NotNull ClientInfo object) {
        // Kryo string encoding carries null, so any of the four strings may be null and reads back
        // as null.
        output.writeString(object.getClientId());
        output.writeBoolean(object.isConnected());
        output.writeString(object.getIpAddress());
        output.writeString(object.getPassword());
        output.writeString(object.getUsername());
    }

    @NotNull
    public ClientInfo readTopicEntity(@NotNull Kryo kryo, @NotNull Input input, @NotNull Class<ClientInfo> type) {
        final String clientId = input.readString();
        final boolean connected = input.readBoolean();
        final String ipAddress = input.readString();
        final String password = input.readString();
        final String username = input.readString();
        return new ClientInfo(clientId, connected, ipAddress, password, username);
    }

    @Override
    @NotNull
    public Object read(@NotNull Kryo kryo, @NotNull Input input, @NotNull Class aClass) {
        return readTopicEntity(kryo, input, aClass);
    }

    @Override
    public void write(@NotNull Kryo kryo, @NotNull Output output, @NotNull Object o) {
        writeTopicEntity(kryo, output, (ClientInfo) o);
    }
}
