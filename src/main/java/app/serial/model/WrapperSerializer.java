/*
 * Serializes a ClientDetailResult as its Config, written with its class, followed by its accepted
 * flag, and rebuilds a fresh result through its setters; read and write delegate to the typed
 * methods.
 */
package app.serial.model;

import com.esotericsoftware.kryo.Kryo;
import com.esotericsoftware.kryo.Serializer;
import com.esotericsoftware.kryo.io.Input;
import com.esotericsoftware.kryo.io.Output;

import clients.ClientDetailResult;
import clients.Config;

public class WrapperSerializer extends Serializer {

    public void encodeWrapper(Kryo kryo, Output output, ClientDetailResult wrapper) {
        if (wrapper.getConfig() != null) {
            // Before writing, the Config's enabled flag is overwritten with the accepted flag,
            // changing the caller's object, so the stored Config always agrees with it.
            wrapper.getConfig().setEnabled(wrapper.isAccepted());
        }

        kryo.writeClassAndObject(output, wrapper.getConfig());
        output.writeBoolean(wrapper.isAccepted());
    }

    public ClientDetailResult decodeWrapper(Kryo kryo, Input input, Class<ClientDetailResult> type) {
        ClientDetailResult wrapper = new ClientDetailResult();
        Config config = (Config) kryo.readClassAndObject(input);
        wrapper.setConfig(config);
        wrapper.setAccepted(input.readBoolean());
        return wrapper;
    }

    @Override
    public Object read(Kryo kryo, Input input, Class type) {
        return decodeWrapper(kryo, input, type);
    }

    @Override
    public void write(Kryo kryo, Output output, Object object) {
        encodeWrapper(kryo, output, (ClientDetailResult) object);
    }
}
