/*
 * Converts a TopicTreeReplicateSegmentRequest to and from Kryo bytes by storing only its segment
 * set. write casts the object and passes it to encode, and read passes to decode, which wraps the
 * set it reads in a new request.
 */
package kryo.serializers;

import app.topictree.TopicTreeReplicateSegmentRequest;
import com.esotericsoftware.kryo.Kryo;
import com.esotericsoftware.kryo.Serializer;
import com.esotericsoftware.kryo.io.Input;
import com.esotericsoftware.kryo.io.Output;
import com.google.common.collect.ImmutableSet;

public class ClassSetSerializer extends Serializer {

    public void encode(Kryo kryo, Output output, TopicTreeReplicateSegmentRequest object) {
        final ImmutableSet segments = object.getSegments();
        // The class tag written ahead of the set lets readClassAndObject in decode pick the
        // matching serializer without being told the set's type; decode then casts the result to
        // ImmutableSet.
        kryo.writeClassAndObject(output, segments);
    }

    public TopicTreeReplicateSegmentRequest decode(Kryo kryo, Input input, Class<TopicTreeReplicateSegmentRequest> type) {
        final ImmutableSet segments = (ImmutableSet) kryo.readClassAndObject(input);
        return new TopicTreeReplicateSegmentRequest(segments);
    }

    @Override
    public Object read(Kryo kryo, Input input, Class type) {
        return decode(kryo, input, type);
    }

    @Override
    public void write(Kryo kryo, Output output, Object object) {
        encode(kryo, output, (TopicTreeReplicateSegmentRequest) object);
    }
}
