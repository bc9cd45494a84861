/*
 * Writes a TopicTreeGetSubscriberTopicRequest as segment key, subscriber and a four-byte int taken
 * from its topic filter's getValue. decode reads the same three fields in that order and turns the
 * int back into a Level2 through Level2.fromValue. write and read cast and forward.
 */
package kryo.serializers;

import app.topictree.TopicTreeGetSubscriberTopicRequest;
import tree.Level2;
import com.esotericsoftware.kryo.Kryo;
import com.esotericsoftware.kryo.Serializer;
import com.esotericsoftware.kryo.io.Input;
import com.esotericsoftware.kryo.io.Output;
import com.hivemq.extension.sdk.api.annotations.NotNull;

public class StringPairEnumSerializer extends Serializer {

    public void encode(@NotNull Kryo kryo, @NotNull Output output, @NotNull TopicTreeGetSubscriberTopicRequest object) {
        // fs
        final String topic = object.getSegmentKey();
        // The local names do not match the getters: topic holds the segment key and group holds
        // the subscriber. decode reuses these names in the same positions.
        output.writeString(topic);
        // fs
        final String group = object.getSubscriber();
        output.writeString(group);
        // fi4
        output.writeInt(object.getTopicFilter().getValue());
    }

    @NotNull
    public TopicTreeGetSubscriberTopicRequest decode(@NotNull Kryo kryo, @NotNull Input input, @NotNull Class<TopicTreeGetSubscriberTopicRequest> type) {
        // fs
        final String topic = input.readString();
        // fs
        final String group = input.readString();
        // fi4
        final Level2 filter = Level2.fromValue(input.readInt());

        // The constructor gets the values in wire order: segment key, subscriber and the Level2
        // rebuilt from the int.
        return new TopicTreeGetSubscriberTopicRequest(topic, group, filter);
    }

    @Override
    @NotNull
    public Object read(@NotNull Kryo kryo, @NotNull Input input, @NotNull Class type) {
        return decode(kryo, input, type);
    }

    @Override
    public void write(@NotNull Kryo kryo, @NotNull Output output, @NotNull Object object) {
        encode(kryo, output, (TopicTreeGetSubscriberTopicRequest) object);
    }
}
