/*
 * Writes a TopicTreeGetRequest as its topic followed by its segment key, and decode reads them
 * back in that order. write and read cast and forward.
 */
package kryo.serializers;

import app.topictree.TopicTreeGetRequest;
import com.esotericsoftware.kryo.Kryo;
import com.esotericsoftware.kryo.Serializer;
import com.esotericsoftware.kryo.io.Input;
import com.esotericsoftware.kryo.io.Output;

public class SwappedStringPairSerializer extends Serializer {

    public void encode(Kryo kryo, Output output, TopicTreeGetRequest object) {
        // fs
        final String topic = object.getTopic();
        // The topic goes first on the wire, even though the constructor in decode takes the
        // segment key first.
        output.writeString(topic);
        // fs
        final String segment = object.getSegmentKey();
        output.writeString(segment);
    }

    public TopicTreeGetRequest decode(Kryo kryo, Input input, Class<TopicTreeGetRequest> type) {
        // fs
        final String topic = input.readString();
        // fs
        final String segment = input.readString();

        // For example, bytes holding "a/b" then "s1" give topic "a/b" and segment "s1", which are
        // passed as segment "s1" and topic "a/b".
        return new TopicTreeGetRequest(segment, topic);
    }

    @Override
    public Object read(Kryo kryo, Input input, Class type) {
        return decode(kryo, input, type);
    }

    @Override
    public void write(Kryo kryo, Output output, Object object) {
        encode(kryo, output, (TopicTreeGetRequest) object);
    }
}
