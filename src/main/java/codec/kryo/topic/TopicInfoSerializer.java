/*
 * Serializes a ClientSession for Kryo as client id, expiry, protocol version, username and
 * response topic, followed by the subscription identifiers as a class-tagged list of Integers.
 * Decode reads them in the same order, removes negative identifiers and packs the rest into an
 * ImmutableIntArray before building the session.
 */
package codec.kryo.topic;

import com.esotericsoftware.kryo.Kryo;
import com.esotericsoftware.kryo.Serializer;
import com.esotericsoftware.kryo.io.Input;
import com.esotericsoftware.kryo.io.Output;
import com.google.common.primitives.ImmutableIntArray;
import com.hivemq.extension.sdk.api.annotations.NotNull;

import java.util.ArrayList;

import topicinfo.ClientSession;

public class TopicInfoSerializer extends Serializer {

    public TopicInfoSerializer() {
    }

    public void encode(@NotNull Kryo kryo, @NotNull Output output, @NotNull ClientSession client) {
        output.writeString(client.getClientId());
        output.writeInt(client.getSessionExpiryInterval());
        output.writeInt(client.getProtocolVersion());
        output.writeString(client.getUsername());
        output.writeString(client.getResponseTopic());

        // The class id is written by hand as ArrayList, which is the tag that decode's
        // readClassAndObject reads before the list data.
        kryo.writeClass(output, ArrayList.class);
        kryo.writeObject(output, client.getSubscriptionIdentifiers().asList());
    }

    @NotNull
    public ClientSession decode(@NotNull Kryo kryo, @NotNull Input input, @NotNull Class<ClientSession> aClass) {
        String clientId = input.readString();
        int expiryInterval = input.readInt();
        // The version is stored as a full int and narrowed to a byte on read.
        byte mqttVersion = (byte) input.readInt();
        String username = input.readString();
        String responseTopic = input.readString();

        ArrayList<Integer> subscriptionIdentifiers1 = (ArrayList<Integer>) kryo.readClassAndObject(input);
        // negative identifiers are dropped
        subscriptionIdentifiers1.removeIf(i -> i != null && i < 0);
        // ImmutableIntArray.copyOf unboxes each element, so a null entry left after the filter
        // would throw a NullPointerException here.
        ImmutableIntArray identifiers = ImmutableIntArray.copyOf(
                subscriptionIdentifiers1
        );
        return new ClientSession(clientId, expiryInterval, mqttVersion, username, identifiers, responseTopic);
    }


    @NotNull
    @Override
    public Object read(@NotNull Kryo kryo, @NotNull Input input, @NotNull Class clazz) {
        return decode(kryo, input, clazz);
    }

    @Override
    public void write(@NotNull Kryo kryo, @NotNull Output output, @NotNull Object o) {
        ClientSession clientSession = (ClientSession) o;
        encode(kryo, output, clientSession);
    }
}
