/*
 * Writes a Subscription for Kryo as topic, retain-handling value, no-local and retain-as-published
 * flags, then a nullable subscription identifier and a nullable Qos. Decode reads them in the same
 * order and builds a Subscription whose constructor takes the Qos second, so stream order and
 * argument order differ.
 */
package codec.kryo.topic;

import com.esotericsoftware.kryo.Kryo;
import com.esotericsoftware.kryo.Serializer;
import com.esotericsoftware.kryo.io.Input;
import com.esotericsoftware.kryo.io.Output;

import qos.Qos;

import app.retain.RetainHandling;

import app.client.Subscription;

public class SubscriptionOptionsSerializer extends Serializer {

    public SubscriptionOptionsSerializer() {
    }

    public void encode(Kryo kryo, Output output, Subscription listHolder) {
        output.writeString(listHolder.getTopic());
        // Retain handling is stored by its int value and restored through
        // RetainHandling.fromValue.
        output.writeInt(listHolder.getRetainHandling().getValue());
        output.writeBoolean(listHolder.getNoLocal());
        output.writeBoolean(listHolder.getRetainAsPublished());
        kryo.writeObjectOrNull(output, listHolder.getSubscriptionIdentifier(), Integer.class);
        kryo.writeObjectOrNull(output, listHolder.getQos(), Qos.class);
    }

    public Subscription decode(Kryo kryo, Input input, Class<Subscription> aClass) {
        String topic = input.readString();
        RetainHandling handling = RetainHandling.fromValue(input.readInt());
        boolean noLocal = input.readBoolean();
        boolean retainAsPublished = input.readBoolean();
        Integer identifier = kryo.readObjectOrNull(input, Integer.class);
        // a negative identifier means none
        if (identifier != null && identifier < 0) {
            identifier = null;
        }
        Qos qos = kryo.readObjectOrNull(input, Qos.class);
        return new Subscription(topic, qos, handling, retainAsPublished, noLocal, identifier);
    }

    @Override
    public Object read(Kryo kryo, Input input, Class type) {
        return decode(kryo, input, type);
    }

    @Override
    public void write(Kryo kryo, Output output, Object object) {
        encode(kryo, output, (Subscription) object);
    }
}
