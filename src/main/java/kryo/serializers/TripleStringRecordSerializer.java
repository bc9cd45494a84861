/*
 * Writes a TopicTreeSharedSubscriberRequest as three strings, segment key, topic and subscriber,
 * and decode reads them in that order and passes them to the constructor in the same order. write
 * and read only cast and delegate.
 */
package kryo.serializers;

import app.topictree.TopicTreeSharedSubscriberRequest;
import com.esotericsoftware.kryo.Kryo;
import com.esotericsoftware.kryo.Serializer;
import com.esotericsoftware.kryo.io.Input;
import com.esotericsoftware.kryo.io.Output;
import com.hivemq.extension.sdk.api.annotations.NotNull;

public class TripleStringRecordSerializer extends Serializer {

    public void encode(@NotNull Kryo kryo, @NotNull Output output, @NotNull TopicTreeSharedSubscriberRequest object) {
        // fs1
        final String segment = object.getSegmentKey();
        output.writeString(segment);
        // fs2
        final String topic = object.getTopic();
        output.writeString(topic);
        // fs3
        final String first = object.getSubscriber();
        // first holds the subscriber, and it is the last string on the wire.
        output.writeString(first);
    }

    @NotNull
    public TopicTreeSharedSubscriberRequest decode(@NotNull Kryo kryo, @NotNull Input input, @NotNull Class<TopicTreeSharedSubscriberRequest> type) {
        // fs1
        final String segment = input.readString();
        // fs2
        final String topic = input.readString();
        // fs3
        final String first = input.readString();
        // The wire order and the constructor order agree: segment key, topic, subscriber.
        return new TopicTreeSharedSubscriberRequest(segment, topic, first);
    }

    @Override
    @NotNull
    public Object read(@NotNull Kryo kryo, @NotNull Input input, @NotNull Class type) {
        return decode(kryo, input, type);
    }

    @Override
    public void write(@NotNull Kryo kryo, @NotNull Output output, @NotNull Object object) {
        encode(kryo, output, (TopicTreeSharedSubscriberRequest) object);
    }
}
