/*
 * Stores only a SharedPublishAvailableRequest's shared name string and rebuilds the request from
 * that string on read. The Kryo read and write overrides cast the object or class and delegate to
 * writeClientId and readClientId.
 */
package app.serialization;

import com.esotericsoftware.kryo.Kryo;
import com.esotericsoftware.kryo.Serializer;
import com.esotericsoftware.kryo.io.Input;
import com.esotericsoftware.kryo.io.Output;
import com.hivemq.extension.sdk.api.annotations.NotNull;
import replication.queue.SharedPublishAvailableRequest;

public class IdentifierSerializer extends Serializer {

    public IdentifierSerializer() {
    }

    public void writeClientId(final @NotNull Kryo kryo, final @NotNull Output output, final @NotNull SharedPublishAvailableRequest identifier) {
        // Nothing follows the string, not even a trailing length, so the reader stops right after
        // readString and both sides must change together if a field is added.
        output.writeString(identifier.getSharedName());
    }

    public @NotNull SharedPublishAvailableRequest readClientId(final @NotNull Kryo kryo, final @NotNull Input input, final @NotNull Class<SharedPublishAvailableRequest> identifier) {
        String sharedName = input.readString();
        return new SharedPublishAvailableRequest(sharedName);
    }

    @Override
    public @NotNull
    Object read(final @NotNull Kryo kryo, final @NotNull Input input, final @NotNull Class type) {
        return readClientId(kryo, input, type);
    }

    @Override
    public void write(final @NotNull Kryo kryo, final @NotNull Output output, final @NotNull Object object) {
        writeClientId(kryo, output, (SharedPublishAvailableRequest) object);
    }
}
