/*
 * Serializes a ClientSessionGetDetailRequest as its client id string alone and rebuilds the
 * request from that string; read and write delegate to the typed methods.
 */
package app.serial.model;

import session.request.ClientSessionGetDetailRequest;

import com.esotericsoftware.kryo.Kryo;
import com.esotericsoftware.kryo.Serializer;
import com.esotericsoftware.kryo.io.Input;
import com.esotericsoftware.kryo.io.Output;

public class LabelSerializer extends Serializer {

    public void encodeLabel(Kryo kryo, Output output, ClientSessionGetDetailRequest data) {
        // Kryo's writeString accepts null, and readString returns null for it, so a null client id
        // round-trips.
        output.writeString(data.getClientId());
    }

    public ClientSessionGetDetailRequest decodeLabel(Kryo kryo, Input input, Class<ClientSessionGetDetailRequest> type) {
        String clientId = input.readString();
        return new ClientSessionGetDetailRequest(clientId);
    }

    @Override
    public Object read(Kryo kryo, Input input, Class type) {
        return decodeLabel(kryo, input, type);
    }

    @Override
    public void write(Kryo kryo, Output output, Object object) {
        encodeLabel(kryo, output, (ClientSessionGetDetailRequest) object);
    }
}
