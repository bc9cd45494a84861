/*
 * Writes a TopicTreeReplicateRemoveRequest as four strings: segment key, topic, subscriber and
 * shared group. decode reads the first three every time and reads the fourth only while the input
 * still has data, so bytes that end after the subscriber decode with a null group.
 */
package kryo.serializers;

import app.topictree.TopicTreeReplicateRemoveRequest;
import com.esotericsoftware.kryo.Kryo;
import com.esotericsoftware.kryo.Serializer;
import com.esotericsoftware.kryo.io.Input;
import com.esotericsoftware.kryo.io.Output;

public class OptionalQuadStringSerializer extends Serializer {

    public void encode(Kryo kryo, Output output, TopicTreeReplicateRemoveRequest object) {
        // fs1
        final String segment = object.getSegmentKey();
        output.writeString(segment);
        // fs2
        final String first = object.getTopic();
        output.writeString(first);
        // fs3
        final String second = object.getSubscriber();
        output.writeString(second);
        // fs4
        final String group = object.getSharedGroup();
        // encode writes this fourth string every time, so bytes produced here always leave data
        // for decode's group branch.
        output.writeString(group);
    }

    public TopicTreeReplicateRemoveRequest decode(Kryo kryo, Input input, Class<TopicTreeReplicateRemoveRequest> type) {
        // fs1
        final String segment = input.readString();
        // fs2
        final String first = input.readString();
        // fs3
        final String second = input.readString();
        // fs4 if not eof
        if (!input.eof()) {
            final String group = input.readString();
            // Reached when eof reports remaining data. The group string is read right after the
            // subscriber.
            return new TopicTreeReplicateRemoveRequest(segment, first, second, group);
        }
        // Reached when the input is exhausted after three strings. For example, a buffer holding
        // only the segment key, topic and subscriber yields a request whose group is null.
        return new TopicTreeReplicateRemoveRequest(segment, first, second, null);
    }

    @Override
    public Object read(Kryo kryo, Input input, Class type) {
        return decode(kryo, input, type);
    }

    @Override
    public void write(Kryo kryo, Output output, Object object) {
        encode(kryo, output, (TopicTreeReplicateRemoveRequest) object);
    }
}
