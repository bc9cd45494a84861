/*
 * Serializes a TopicSubscription with Kryo as its topic, a no-local flag and a shared group name.
 * Decode rebuilds it from the same three values, read in the same order.
 */
package codec.kryo.topic;

import com.esotericsoftware.kryo.Kryo;
import com.esotericsoftware.kryo.Serializer;
import com.esotericsoftware.kryo.io.Input;
import com.esotericsoftware.kryo.io.Output;

import cluster.sessions.TopicSubscription;

import app.client.Subscription;

public class HolderSerializer extends Serializer {

    public HolderSerializer() {
    }

    public void encode(Kryo kryo, Output output, TopicSubscription holder) {
        // The topic is written with its class id, so decode can read it with readClassAndObject
        // without naming a serializer, then cast it to Subscription.
        kryo.writeClassAndObject(output, holder.getTopic());
        output.writeBoolean(holder.isNoLocal());
        output.writeString(holder.getSharedGroup());
    }

    public TopicSubscription decode(Kryo kryo, Input input, Class<TopicSubscription> aClass) {
        Subscription topic = (Subscription) kryo.readClassAndObject(input);
        boolean noLocal = input.readBoolean();
        String group = input.readString();
        return new TopicSubscription(topic, noLocal, group);
    }

    @Override
    public Object read(Kryo kryo, Input input, Class type) {
        return decode(kryo, input, type);
    }

    @Override
    public void write(Kryo kryo, Output output, Object object) {
        encode(kryo, output, (TopicSubscription) object);
    }
}
