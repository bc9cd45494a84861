/*
 * Kryo serializer that stores a TopicTreeGetRequest as two strings: first the topic, then the
 * segment key. It reads the two strings back in that same order. The untyped write and read
 * overrides delegate to the typed methods. write casts its argument, so only TopicTreeGetRequest
 * instances may be passed in.
 */
package serialization2;

import com.esotericsoftware.kryo.Kryo;
import com.esotericsoftware.kryo.Serializer;
import com.esotericsoftware.kryo.io.Input;
import com.esotericsoftware.kryo.io.Output;
import com.hivemq.extension.sdk.api.annotations.NotNull;
import topictree2.TopicTreeGetRequest;

/**
 * Kryo serializer/deserializer for string pairs, e.g. topic + one segment key
 */
public class StringPairSerializer extends Serializer {

    public void writeRequest(final @NotNull Kryo kryo, final @NotNull Output output, final @NotNull TopicTreeGetRequest request) {
        output.writeString(request.getTopic());
        output.writeString(request.getSegmentKey());
    }

    public @NotNull TopicTreeGetRequest readRequest(
            final @NotNull Kryo kryo,
            final @NotNull Input input,
            final @NotNull Class<TopicTreeGetRequest> type) {
        final String firstString = input.readString();
        final String secondString = input.readString();
        // The string read second, which is the segment key, becomes the first constructor
        // argument, and the topic becomes the second; this pairing and the write order must change
        // together to keep round trips intact.
        return new TopicTreeGetRequest(secondString, firstString);
    }

    @Override
    public @NotNull
    Object read(final @NotNull Kryo kryo, final @NotNull Input input, final @NotNull Class type) {
        // The raw Class is passed unchecked to the typed method, which ignores it and always
        // builds a TopicTreeGetRequest.
        return readRequest(kryo, input, type);
    }

    @Override
    public void write(final @NotNull Kryo kryo, final @NotNull Output output, final @NotNull Object object) {
        writeRequest(kryo, output, (TopicTreeGetRequest)object);
    }
}
