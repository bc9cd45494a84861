/*
 * Serializes a TopicTreeGetSubscriberRequest as segment key, subscriber and topic strings, and
 * reads them back in the same order into a new request. write and read cast and forward.
 */
package kryo.serializers;

import app.topictree.TopicTreeGetSubscriberRequest;
import com.esotericsoftware.kryo.Kryo;
import com.esotericsoftware.kryo.Serializer;
import com.esotericsoftware.kryo.io.Input;
import com.esotericsoftware.kryo.io.Output;
import com.hivemq.extension.sdk.api.annotations.NotNull;

public class TripleStringSerializer extends Serializer {

    public void encode(@NotNull Kryo kryo, @NotNull Output output, @NotNull TopicTreeGetSubscriberRequest object) {
        // s1
        final String topic = object.getSegmentKey();
        // The local names are misleading: topic holds the segment key, group holds the subscriber,
        // and segment further down holds the topic. decode keeps the same names in the same
        // positions.
        output.writeString(topic);
        // s2
        final String group = object.getSubscriber();
        output.writeString(group);
        // s3
        final String segment = object.getTopic();
        output.writeString(segment);
    }

    @NotNull
    public TopicTreeGetSubscriberRequest decode(@NotNull Kryo kryo, @NotNull Input input, @NotNull Class<TopicTreeGetSubscriberRequest> type) {
        // s1
        final String topic = input.readString();
        // s2
        final String group = input.readString();
        // s3
        final String segment = input.readString();
        // The constructor receives segment key, subscriber and topic, exactly in wire order.
        return new TopicTreeGetSubscriberRequest(topic, group, segment);
    }

    @Override
    @NotNull
    public Object read(@NotNull Kryo kryo, @NotNull Input input, @NotNull Class type) {
        return decode(kryo, input, type);
    }

    @Override
    public void write(@NotNull Kryo kryo, @NotNull Output output, @NotNull Object object) {
        encode(kryo, output, (TopicTreeGetSubscriberRequest) object);
    }
}
