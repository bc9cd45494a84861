/*
 * Serializes a TopicTreeGetSubscriberFilterRequest as segment key, subscriber and the int from its
 * filter's getValue, written with writeInt as four bytes. decode reads them in the same order and
 * maps the int back with Level2.fromValue before building the request. write and read only cast
 * and delegate.
 */
package kryo.serializers;

import app.topictree.TopicTreeGetSubscriberFilterRequest;
import tree.Level2;
import com.esotericsoftware.kryo.Kryo;
import com.esotericsoftware.kryo.Serializer;
import com.esotericsoftware.kryo.io.Input;
import com.esotericsoftware.kryo.io.Output;
import com.hivemq.extension.sdk.api.annotations.NotNull;

public class StringPairLevelSerializer extends Serializer {

    public void encode(@NotNull Kryo kryo, @NotNull Output output, @NotNull TopicTreeGetSubscriberFilterRequest object) {
        // fs
        final String segment = object.getSegmentKey();
        output.writeString(segment);
        // fs
        final String group = object.getSubscriber();
        // group holds the subscriber, not a group, and it must stay second because decode reads it
        // second.
        output.writeString(group);
        // fi4
        output.writeInt(object.getFilter().getValue());
    }

    @NotNull
    public TopicTreeGetSubscriberFilterRequest decode(@NotNull Kryo kryo, @NotNull Input input, @NotNull Class<TopicTreeGetSubscriberFilterRequest> type) {
        // fs
        final String segment = input.readString();
        // fs
        final String group = input.readString();
        // fi4
        final Level2 filter = Level2.fromValue(input.readInt());

        // The arguments are passed in wire order: segment key, subscriber, then the filter
        // recovered from the int.
        return new TopicTreeGetSubscriberFilterRequest(segment, group, filter);
    }

    @Override
    @NotNull
    public Object read(@NotNull Kryo kryo, @NotNull Input input, @NotNull Class type) {
        return decode(kryo, input, type);
    }

    @Override
    public void write(@NotNull Kryo kryo, @NotNull Output output, @NotNull Object object) {
        encode(kryo, output, (TopicTreeGetSubscriberFilterRequest) object);
    }
}
