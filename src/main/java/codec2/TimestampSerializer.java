/*
 * Writes and reads will data field by field with Kryo primitives and no class tags, so the reading
 * side must use this serializer with the same field order. write and read keep no state of their
 * own between calls.
 */
package codec2;

import app.mqtt.base.UserProperties2;
import app.userproperties.UserProperty;
import codec.Codec;
import com.esotericsoftware.kryo.Kryo;
import com.esotericsoftware.kryo.Serializer;
import com.esotericsoftware.kryo.io.Input;
import com.esotericsoftware.kryo.io.Output;
import com.google.common.collect.ImmutableList;
import com.hivemq.extension.sdk.api.annotations.NotNull;
import connection.ConnectionData;
import format.PayloadFormatIndicator;
import qos.Qos;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Kryo serializer for the will data (ConnectionData) that sessions and connect requests carry.
 * Layout: client id, topic, QoS value, payload, retain, delay interval, message expiry interval,
 * response topic, correlation data, content type, payload format indicator (0 for none, else
 * value plus 1), then the user properties as a count followed by name and value pairs. read
 * consumes exactly what write produces.
 */
@Singleton
public class TimestampSerializer extends Serializer<ConnectionData> {

    @Inject
    public TimestampSerializer() {
    }

    @Override
    public void write(final @NotNull Kryo kryo, final @NotNull Output output, final @NotNull ConnectionData data) {
        output.writeString(data.getClientId());
        output.writeString(data.getTopic());
        // QoS goes out as its numeric value in Kryo's fixed four-byte int and comes back through
        // Qos.fromValue.
        output.writeInt(data.getQos().getValue());
        Codec.ByteArrayCodec.INSTANCE.write2(data.getPayload(), output);
        output.writeBoolean(data.isRetain());
        // Both intervals are fixed eight-byte longs, read back in the same order: the delay first,
        // then the message expiry.
        output.writeLong(data.getDelayInterval());
        output.writeLong(data.getMessageExpiryInterval());
        // Kryo's writeString also encodes null, so an absent response topic or content type comes
        // back from readString as null.
        output.writeString(data.getResponseTopic());
        Codec.ByteArrayCodec.INSTANCE.writeNullable(data.getCorrelationData(), output);
        output.writeString(data.getContentType());
        final PayloadFormatIndicator indicator = data.getPayloadFormatIndicator();
        // Shifting by one keeps 0 free for a missing indicator. An indicator of value 1 is written
        // as 2, and read turns 2 back into fromValue(1); value 0 becomes 1.
        output.writeVarInt(indicator == null ? 0 : indicator.getValue() + 1, true);
        final ImmutableList<UserProperty> properties = data.getProperties().asList();
        // The count comes first so read knows how many name and value pairs follow; an empty list
        // writes just 0.
        output.writeVarInt(properties.size(), true);
        for (final UserProperty property : properties) {
            output.writeString(property.getName());
            output.writeString(property.getValue());
        }
    }

    @Override
    public @NotNull ConnectionData read(final @NotNull Kryo kryo, final @NotNull Input input, final @NotNull Class<ConnectionData> type) {
        final String clientId = input.readString();
        final String topic = input.readString();
        final Qos qos = Qos.fromValue(input.readInt());
        final byte[] payload = Codec.ByteArrayCodec.INSTANCE.readLengthPrefixed(input);
        final boolean retain = input.readBoolean();
        final long delayInterval = input.readLong();
        final long messageExpiryInterval = input.readLong();
        final String responseTopic = input.readString();
        final byte[] correlationData = Codec.ByteArrayCodec.INSTANCE.readNullable(input);
        final String contentType = input.readString();
        final int indicator = input.readVarInt(true);
        final PayloadFormatIndicator payloadFormatIndicator = indicator == 0 ? null : PayloadFormatIndicator.fromValue(indicator - 1);
        final int size = input.readVarInt(true);
        final ImmutableList.Builder<UserProperty> properties = ImmutableList.builder();
        for (int i = 0; i < size; i++) {
            // The name is read into a local before the value, matching the order in which write
            // puts them.
            final String name = input.readString();
            properties.add(UserProperty.of(name, input.readString()));
        }
        // The user properties are rebuilt in their written order and wrapped with
        // UserProperties2.of.
        return new ConnectionData(clientId, topic, qos, payload, retain, delayInterval, messageExpiryInterval,
                responseTopic, correlationData, contentType, payloadFormatIndicator, UserProperties2.of(properties.build()));
    }
}
