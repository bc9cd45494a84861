/*
 * Serializes a SubscriptionTarget with Kryo as a shared-flag byte, a shared group string and the
 * subscription itself. Decode rebuilds the target from the same values, passing the subscription
 * first to the constructor.
 */
package codec.kryo.topic;

import com.esotericsoftware.kryo.Kryo;
import com.esotericsoftware.kryo.Serializer;
import com.esotericsoftware.kryo.io.Input;
import com.esotericsoftware.kryo.io.Output;

import app.clientsession.SubscriptionTarget;

import app.client.Subscription;

public class SubscriptionEntrySerializer extends Serializer {

    public SubscriptionEntrySerializer() {
    }

    public void encode(Kryo kryo, Output output, SubscriptionTarget listHolder) {
        output.writeByte(listHolder.getSharedFlag());
        output.writeString(listHolder.getSharedGroup());
        // writeObject stores no class id, so the subscription is read back as exactly
        // Subscription, through the serializer Kryo has for that class.
        kryo.writeObject(output, listHolder.getSubscription());
    }

    public SubscriptionTarget decode(Kryo kryo, Input input, Class<SubscriptionTarget> aClass) {
        byte shared = input.readByte();
        String group = input.readString();
        Subscription topic = kryo.readObject(input, Subscription.class);
        return new SubscriptionTarget(topic, shared, group);
    }

    @Override
    public Object read(Kryo kryo, Input input, Class type) {
        return decode(kryo, input, type);
    }

    @Override
    public void write(Kryo kryo, Output output, Object object) {
        encode(kryo, output, (SubscriptionTarget) object);
    }
}
