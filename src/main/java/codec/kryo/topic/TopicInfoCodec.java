package codec.kryo.topic;

import codec.Codec;

import codec.VarIntArraySerializer;

import topicinfo.ClientSession;

import com.esotericsoftware.kryo.io.Input;
import com.esotericsoftware.kryo.io.Output;
import com.google.common.primitives.ImmutableIntArray;
import com.hivemq.extension.sdk.api.annotations.NotNull;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * This layout differs from TopicInfoSerializer's. Expiry is an int and version a single byte,
 * identifiers go through the var-int array serializer, and a var-int trailing length ends the record.
 */
@Singleton
public class TopicInfoCodec implements Codec {

    @NotNull
    private final VarIntArraySerializer intArrayCodec;

    @Inject
    public TopicInfoCodec(@NotNull VarIntArraySerializer intArrayCodec) {
        this.intArrayCodec = intArrayCodec;
    }

    /**
     * The trailing length is a positive var-int, so zero costs one byte.
     */
    public void encode(@NotNull ClientSession client, @NotNull Output output) {
        output.writeString(client.getClientId());
        output.writeInt(client.getSessionExpiryInterval());
        output.writeByte(client.getProtocolVersion());
        output.writeString(client.getUsername());
        output.writeString(client.getResponseTopic());
        ImmutableIntArray subscriptionIdentifiers = client.getSubscriptionIdentifiers();
        intArrayCodec.writeIntArray(subscriptionIdentifiers, output);

        // region variable length int
        output.writeVarInt(0, true); // length of trailing extra bytes (none written)
        // endregion
    }

    @NotNull
    public ClientSession decode(@NotNull Input input) {
        String clientId = input.readString();
        int expiryInterval = input.readInt();
        byte mqttVersion = input.readByte();
        String username = input.readString();
        String responseTopic = input.readString();

        // The same injected serializer must read the array that encode wrote.
        ImmutableIntArray identifiers = intArrayCodec.readIntArray(input);

        // region variable length int
        int unusedOffset = input.readVarInt(true);
        // skip advances past appended fields without copying them.
        if (unusedOffset > 0) {
            input.skip(unusedOffset);
        }
        // endregion

        return new ClientSession(clientId, expiryInterval, mqttVersion, username, identifiers, responseTopic);
    }


    @NotNull
    @Override
    public Object read2(@NotNull Input input) {
        return decode(input);
    }

    @Override
    public void write2(@NotNull Object o, @NotNull Output output) {
        ClientSession clientSession = (ClientSession) o;
        encode(clientSession, output);
    }
}
