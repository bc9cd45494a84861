/*
 * Writes a TopicTreeAddRequest as a fixed sequence of segment key, subscriber, Subscription, one
 * QoS byte and shared group, and reads it back in that same order. write and read only cast and
 * forward to encode and decode, so the order in those two methods is the whole format and must
 * change in both together.
 */
package kryo.serializers;

import app.client.Subscription;
import app.topictree.TopicTreeAddRequest;
import com.esotericsoftware.kryo.Kryo;
import com.esotericsoftware.kryo.Serializer;
import com.esotericsoftware.kryo.io.Input;
import com.esotericsoftware.kryo.io.Output;

public class ComplexEntrySerializer extends Serializer {

    public void encode(Kryo kryo, Output output, TopicTreeAddRequest object) {
        // fs1
        final String segmentKey = object.getSegmentKey();
        output.writeString(segmentKey);
        // fs2
        final String subscriber = object.getSubscriber();
        output.writeString(subscriber);
        // fl
        final Subscription subscription = object.getTopic();
        // No class tag is written here, so decode must ask for Subscription.class itself to read
        // these bytes back.
        kryo.writeObject(output, subscription);
        // fi1
        output.writeByte(object.getQos());
        // fs3
        output.writeString(object.getSharedGroup());
    }

    public TopicTreeAddRequest decode(Kryo kryo, Input input, Class<TopicTreeAddRequest> type) {
        // fs1
        final String first = input.readString();
        // fs2
        final String second = input.readString();
        // fl
        final Subscription subscription = kryo.readObject(input, Subscription.class);
        // fi1
        final byte qos = input.readByte();
        // fs3
        final String group = input.readString();

        // The constructor takes the values in a different order from the wire: segment key,
        // Subscription, subscriber, QoS, group.
        return new TopicTreeAddRequest(first, subscription, second, qos, group);
    }

    @Override
    public Object read(Kryo kryo, Input input, Class type) {
        return decode(kryo, input, type);
    }

    @Override
    public void write(Kryo kryo, Output output, Object object) {
        encode(kryo, output, (TopicTreeAddRequest) object);
    }
}
