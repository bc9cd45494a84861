/*
 * Writes ExtendedTopicInfo for Kryo as client id, expiry, protocol version, username, response
 * topic and a nullable maximum packet size, and decode reads them back in that order. The
 * constructor takes the packet size before the response topic, so its argument order differs from
 * stream order.
 */
package codec.kryo.topic;

import com.esotericsoftware.kryo.Kryo;
import com.esotericsoftware.kryo.Serializer;
import com.esotericsoftware.kryo.io.Input;
import com.esotericsoftware.kryo.io.Output;

import topic.ExtendedTopicInfo;

public class ExtendedTopicInfoSerializer extends Serializer {

    public ExtendedTopicInfoSerializer() {
    }

    public void encode(Kryo kryo, Output output, ExtendedTopicInfo state) {
        output.writeString(state.getClientId());
        output.writeInt(state.getSessionExpiryInterval());
        output.writeInt(state.getProtocolVersion());
        output.writeString(state.getUsername());
        output.writeString(state.getResponseTopic());
        kryo.writeObjectOrNull(output, state.getMaximumPacketSize(), Integer.class);
    }

    public ExtendedTopicInfo decode(Kryo kryo, Input input, Class<ExtendedTopicInfo> aClass) {
        String clientIdentifier = input.readString();
        int sessionExpiryInterval = input.readInt();
        // The version was written as a full int, so it is read as one and narrowed to a byte. For
        // example, a stored 130 would come back as -126.
        byte mqttVersion = (byte) input.readInt();
        String username = input.readString();
        String responseTopic = input.readString();
        Integer maximumPacketSize = kryo.readObjectOrNull(input, Integer.class);

        return new ExtendedTopicInfo(
                clientIdentifier,
                sessionExpiryInterval,
                mqttVersion,
                username,
                maximumPacketSize,
                responseTopic
        );
    }


    @Override
    public Object read(Kryo kryo, Input input, Class clazz) {
        return decode(kryo, input, clazz);
    }

    @Override
    public void write(Kryo kryo, Output output, Object o) {
        encode(kryo, output, (ExtendedTopicInfo) o);
    }
}
