/*
 * Kryo serializer for ClientSessionGetRequestV43. Its wire form is a client id string followed by
 * a one-byte include-session flag, and decode accepts input that ends right after the string.
 */
package codec.entry;

import replication.clientsession.ClientSessionGetRequestV43;

import com.esotericsoftware.kryo.Kryo;
import com.esotericsoftware.kryo.Serializer;
import com.esotericsoftware.kryo.io.Input;
import com.esotericsoftware.kryo.io.Output;
import com.hivemq.extension.sdk.api.annotations.NotNull;

public class FlaggedNameSerializer extends Serializer {

    public void write( @NotNull Kryo kryo, Output output, Object object) {
        encode(kryo, output, (ClientSessionGetRequestV43) object);
    }

    public Object read(Kryo kryo, Input input,@NotNull Class aClass) {
        return decode(kryo, input, aClass);
    }

    @NotNull
    public ClientSessionGetRequestV43 decode(Kryo kryo, Input input, @NotNull Class<ClientSessionGetRequestV43> aClass) {
        String clientId = input.readString();

        // The flag defaults to true. It is read only when the current buffer still holds at least
        // one byte, so a payload that carries just the client id decodes with includeSession true.
        boolean includeSession = true;
        final int remaining = input.limit() - input.position();
        if (remaining >= 1) {
            includeSession = input.readBoolean();
        }

        return new ClientSessionGetRequestV43(clientId, includeSession);
    }

    public void encode(@NotNull Kryo kryo, Output output, ClientSessionGetRequestV43 clientSession) {
        output.writeString(clientSession.getClientId());
        output.writeBoolean(clientSession.isIncludeSession());
    }
}
