/*
 * Writes a ClientSessionSetTTLRequest as its client id followed by the TTL as a variable-length
 * long, and reads them back in that order to rebuild the request.
 */
package app.serialization2;

import com.esotericsoftware.kryo.Kryo;
import com.esotericsoftware.kryo.Serializer;
import com.esotericsoftware.kryo.io.Input;
import com.esotericsoftware.kryo.io.Output;
import com.google.common.base.Preconditions;
import com.hivemq.extension.sdk.api.annotations.NotNull;
import session.request.ClientSessionSetTTLRequest;

public class SessionTtlSerializer extends Serializer<ClientSessionSetTTLRequest> {
    @Override
    public void write(Kryo kryo, final @NotNull Output output, final @NotNull ClientSessionSetTTLRequest object) {
        // Preconditions.checkNotNull throws NullPointerException with the given message, so a null
        // output or request fails before any bytes are written.
        Preconditions.checkNotNull(output, "Output must not be null");
        Preconditions.checkNotNull(object, "Client Session Request TTL must not be null");
        output.writeString(object.getClientId());
        output.writeLong(object.getTtl(), true);
    }

    @Override
    public ClientSessionSetTTLRequest read(
            final Kryo kryo, final @NotNull Input input, final Class<ClientSessionSetTTLRequest> type) {

        Preconditions.checkNotNull(input, "Input must not be null");
        String clientId = input.readString();
        // readLong(true) matches the variable-length write; a TTL of 0, for example, takes a
        // single byte.
        long ttl = input.readLong(true);
        return new ClientSessionSetTTLRequest(clientId, ttl);
    }
}
