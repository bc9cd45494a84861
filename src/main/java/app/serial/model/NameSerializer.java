/*
 * Serializes a ClientConnectionGetRequest as a single client id string and builds a new request
 * from it on read; read and write delegate to the typed methods.
 */
package app.serial.model;

import session.request.ClientConnectionGetRequest;

import com.esotericsoftware.kryo.Kryo;
import com.esotericsoftware.kryo.Serializer;
import com.esotericsoftware.kryo.io.Input;
import com.esotericsoftware.kryo.io.Output;

public class NameSerializer extends Serializer {

    public void encodeName(Kryo kryo, Output output, ClientConnectionGetRequest data) {
        // A null client id is allowed, since Kryo's string writer and reader both handle null.
        output.writeString(data.getClientId());
    }

    public ClientConnectionGetRequest decodeName(Kryo kryo, Input input, Class<ClientConnectionGetRequest> type) {
        String clientId = input.readString();
        return new ClientConnectionGetRequest(clientId);
    }

    @Override
    public Object read(Kryo kryo, Input input, Class type) {
        return decodeName(kryo, input, type);
    }

    @Override
    public void write(Kryo kryo, Output output, Object object) {
        encodeName(kryo, output, (ClientConnectionGetRequest) object);
    }
}
