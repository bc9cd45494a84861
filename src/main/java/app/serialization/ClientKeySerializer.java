/*
 * Turns a PublishAvailableRequest into just its client id string and back, rebuilding the request
 * from that one string on read. The Kryo read and write overrides only cast the class or object
 * and hand off to the typed pair below.
 */
package app.serialization;

import com.esotericsoftware.kryo.Kryo;
import com.esotericsoftware.kryo.Serializer;
import com.esotericsoftware.kryo.io.Input;
import com.esotericsoftware.kryo.io.Output;
import com.hivemq.extension.sdk.api.annotations.NotNull;
import replication.queue.PublishAvailableRequest;

public class ClientKeySerializer extends Serializer {

    public ClientKeySerializer() {
    }

    /**
     * No trailing length is written after the string, unlike the serializers here that end with
     * one, so readClientKey must read nothing more.
     */
    public void writeClientKey(final @NotNull Kryo kryo, final @NotNull Output output, final @NotNull PublishAvailableRequest key) {
        output.writeString(key.getClientId());
    }

    public @NotNull PublishAvailableRequest readClientKey(final @NotNull Kryo kryo, final @NotNull Input input, final @NotNull Class<PublishAvailableRequest> key) {
        String clientId = input.readString();
        return new PublishAvailableRequest(clientId);
    }

    @Override
    public @NotNull
    Object read(final @NotNull Kryo kryo, final @NotNull Input input, final @NotNull Class type) {
        return readClientKey(kryo, input, type);
    }

    @Override
    public void write(final @NotNull Kryo kryo, final @NotNull Output output, final @NotNull Object object) {
        writeClientKey(kryo, output, (PublishAvailableRequest) object);
    }
}
