/*
 * Encodes a ClientConfig as client id, optional value, clean-start flag and connected flag, and
 * decodes the same four fields in the same order into a new ClientConnection2. The constructor
 * arguments that are not in the stream are passed as null.
 */
package app.serialization.catalog;

import com.esotericsoftware.kryo.Kryo;
import com.esotericsoftware.kryo.Serializer;
import com.esotericsoftware.kryo.io.Input;
import com.esotericsoftware.kryo.io.Output;
import com.google.common.base.Optional;

import clientconfig.ClientConfig;
import client.ClientConnection2;

public class ClientConfigSerializer extends Serializer {

    public void writeClientConfig(Kryo kryo, Output output, ClientConfig clientConfig) {
        output.writeString(clientConfig.getClientId());
        Optional<String> value = clientConfig.getOptionalValue();
        // An absent Optional is written as a null string. Kryo string encoding carries null, so
        // readClientConfig gets it back as null.
        output.writeString(value.orNull());
        output.writeBoolean(clientConfig.isCleanStart());
        output.writeBoolean(clientConfig.isConnected());
    }

    public ClientConfig readClientConfig(Kryo kryo, Input input, Class<ClientConfig> type) {
        String clientId = input.readString();
        String value = input.readString();
        boolean cleanStart = input.readBoolean();
        boolean connected = input.readBoolean();
        return new ClientConnection2(clientId, connected, value, null, null, cleanStart, null, null, null, null);
    }

    @Override
    public Object read(Kryo kryo, Input input, Class aClass) {
        return readClientConfig(kryo, input, aClass);
    }

    @Override
    public void write(Kryo kryo, Output output, Object o) {
        writeClientConfig(kryo, output, (ClientConfig) o);
    }
}
