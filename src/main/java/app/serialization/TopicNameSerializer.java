/*
 * Stores one string, the value of getClientId on a SharedSizeCollectRequest, and passes it back to
 * the constructor on read. The Kryo overrides only cast and delegate.
 */
package app.serialization;

import com.esotericsoftware.kryo.Kryo;
import com.esotericsoftware.kryo.Serializer;
import com.esotericsoftware.kryo.io.Input;
import com.esotericsoftware.kryo.io.Output;
import com.hivemq.extension.sdk.api.annotations.NotNull;
import replication.queue.SharedSizeCollectRequest;

public class TopicNameSerializer extends Serializer {

    public TopicNameSerializer() {
    }

    public void writeTopicName(final @NotNull Kryo kryo, final @NotNull Output output, final @NotNull SharedSizeCollectRequest packet) {
        // No trailing length follows, so readTopicName reads the string and stops. Adding a field
        // means changing both methods together.
        output.writeString(packet.getClientId());
    }

    public @NotNull SharedSizeCollectRequest readTopicName(final @NotNull Kryo kryo, final @NotNull Input input, final @NotNull Class<SharedSizeCollectRequest> holder) {
        var name = input.readString();
        return new SharedSizeCollectRequest(name);
    }

    @Override
    public @NotNull
    Object read(final @NotNull Kryo kryo, final @NotNull Input input, final @NotNull Class type) {
        return readTopicName(kryo, input, type);
    }

    @Override
    public void write(final @NotNull Kryo kryo, final @NotNull Output output, final @NotNull Object object) {
        writeTopicName(kryo, output, (SharedSizeCollectRequest) object);
    }
}
