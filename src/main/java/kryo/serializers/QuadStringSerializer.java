/*
 * Serializes a TopicTreeRemoveRequest as four strings in the order segment key, topic, subscriber
 * and shared group. decode reads three of them unconditionally and the fourth only if the input is
 * not at its end, so a stream that stops after the subscriber becomes a request with a null group.
 * write and read cast and forward.
 */
package kryo.serializers;

import app.topictree.TopicTreeRemoveRequest;
import com.esotericsoftware.kryo.Kryo;
import com.esotericsoftware.kryo.Serializer;
import com.esotericsoftware.kryo.io.Input;
import com.esotericsoftware.kryo.io.Output;
import com.hivemq.extension.sdk.api.annotations.NotNull;

public class QuadStringSerializer extends Serializer {

    public void encode(@NotNull Kryo kryo, @NotNull Output output, @NotNull TopicTreeRemoveRequest object) {
        // fs1
        final String segment = object.getSegmentKey();
        output.writeString(segment);
        // fs2
        final String first = object.getTopic();
        // The local first holds the topic and second holds the subscriber, and decode keeps the
        // same names in the same positions.
        output.writeString(first);
        // fs3
        final String second = object.getSubscriber();
        output.writeString(second);
        // fs4
        final String group = object.getSharedGroup();
        // Written every time, so output from encode always carries the group that decode checks
        // for.
        output.writeString(group);
    }

    @NotNull
    public TopicTreeRemoveRequest decode(@NotNull Kryo kryo, @NotNull Input input, @NotNull Class<TopicTreeRemoveRequest> type) {
        // fs1
        final String segment = input.readString();
        // fs2
        final String first = input.readString();
        // fs3
        final String second = input.readString();
        // fs4 if not eof
        if (!input.eof()) {
            final String group = input.readString();
            // The input had data left after the subscriber, and that data is read as the shared
            // group.
            return new TopicTreeRemoveRequest(segment, first, second, group);
        }
        // The input ended after three strings. For example, bytes for segment, topic and
        // subscriber alone produce a request with a null group.
        return new TopicTreeRemoveRequest(segment, first, second, null);
    }

    @Override
    @NotNull
    public Object read(@NotNull Kryo kryo, @NotNull Input input, @NotNull Class type) {
        return decode(kryo, input, type);
    }

    @Override
    public void write(@NotNull Kryo kryo, @NotNull Output output, @NotNull Object object) {
        encode(kryo, output, (TopicTreeRemoveRequest) object);
    }
}
