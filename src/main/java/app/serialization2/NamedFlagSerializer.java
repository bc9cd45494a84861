/*
 * Writes a ClientSessionGetRequest as its client id followed by the include-details boolean, and
 * reads the pair back in that same order to rebuild the request.
 */
package app.serialization2;

import com.esotericsoftware.kryo.Kryo;
import com.esotericsoftware.kryo.Serializer;
import com.esotericsoftware.kryo.io.Input;
import com.esotericsoftware.kryo.io.Output;
import com.hivemq.extension.sdk.api.annotations.NotNull;
import session.request.ClientSessionGetRequest;

public class NamedFlagSerializer extends Serializer<ClientSessionGetRequest> {
    @Override
    public void write(@NotNull Kryo kryo, Output output, ClientSessionGetRequest object) {
        output.writeString(object.getClientId());
        // No length or version marker follows, so adding a field means changing write and read
        // together.
        output.writeBoolean(object.isIncludeDetails());
    }

    @NotNull
    @Override
    public ClientSessionGetRequest read(
            @NotNull Kryo kryo,
            Input input,
            @NotNull Class<ClientSessionGetRequest> type) {
            String clientId = input.readString();
            boolean includeDetails = input.readBoolean();
            ClientSessionGetRequest request = new ClientSessionGetRequest(clientId, includeDetails);
            return request;
    }
}
