/*
 * Serializes a TopicTreeReplicateAddRequest as subscriber, segment key, Subscription, a QoS byte
 * and shared group, and rebuilds it by reading the same fields in the same order. write and read
 * cast and forward to encode and decode, so a field added or moved in one must be mirrored in the
 * other.
 */
package kryo.serializers;

import app.client.Subscription;
import app.topictree.TopicTreeReplicateAddRequest;
import com.esotericsoftware.kryo.Kryo;
import com.esotericsoftware.kryo.Serializer;
import com.esotericsoftware.kryo.io.Input;
import com.esotericsoftware.kryo.io.Output;

public class FlaggedEntrySerializer extends Serializer {

    public void encode(Kryo kryo, Output output, TopicTreeReplicateAddRequest object) {
        // fs
        final String subscriber = object.getSubscriber();
        // In this format the subscriber comes before the segment key, and decode reads them in
        // that order.
        output.writeString(subscriber);
        final String segmentKey = object.getSegmentKey();
        output.writeString(segmentKey);
        // fl
        final Subscription subscription = object.getTopic();
        // Written without class information, so decode reads it back by naming Subscription.class.
        kryo.writeObject(output, subscription);
        // fi1
        output.write(object.getQos());
        // fs
        final String sharedGroup = object.getSharedGroup();
        // Follows the single QoS byte, which decode reads with readByte just before this string.
        output.writeString(sharedGroup);
    }

    public TopicTreeReplicateAddRequest decode(Kryo kryo, Input input, Class<TopicTreeReplicateAddRequest> type) {
        // fs
        final String subscriber = input.readString();
        final String segmentKey = input.readString();
        // fl
        final Subscription subscription = kryo.readObject(input, Subscription.class);
        // fi1
        final byte qos = input.readByte();
        // fs
        final String sharedGroup = input.readString();

        // The constructor receives Subscription, subscriber, segment key, QoS and group, not the
        // wire order.
        return new TopicTreeReplicateAddRequest(subscription, subscriber, segmentKey, qos, sharedGroup);
    }

    @Override
    public Object read(Kryo kryo, Input input, Class type) {
        return decode(kryo, input, type);
    }

    @Override
    public void write(Kryo kryo, Output output, Object object) {
        encode(kryo, output, (TopicTreeReplicateAddRequest) object);
    }
}
