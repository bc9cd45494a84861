/*
 * Encodes a PublishPacket2 for Kryo. Kryo's write and read delegate to writePublishMessage and
 * readPublishMessage, which must keep the same field order, since nothing in the stream marks
 * where one field ends and the next begins. Scalars and strings come first. After them come the
 * null-marked payload format indicator, a length-prefixed payload, the class-tagged user
 * properties and the subscription identifiers, which go through the held int-array serializer. The
 * reader feeds everything to a PacketBuilder and wraps the built result in a new PublishPacket2.
 */
package serialization;

import codec.ImmutableIntArraySerializer;

import com.esotericsoftware.kryo.Kryo;
import com.esotericsoftware.kryo.Serializer;
import com.esotericsoftware.kryo.io.Input;
import com.esotericsoftware.kryo.io.Output;
import com.google.common.primitives.ImmutableIntArray;
import com.hivemq.extension.sdk.api.annotations.NotNull;

import format.PayloadFormatIndicator;
import qos.Qos;
import app.mqtt.base.UserProperties2;
import publish.PublishMessageBuilder;
import message.PublishPacket2;

import java.util.Objects;

public class PublishMessageSerializer extends Serializer {
    /**
     * This one instance writes and reads the subscription identifiers; because that field carries
     * no class tag, both sides must use the same serializer.
     */
    @NotNull
    private final ImmutableIntArraySerializer intArraySerializer = new ImmutableIntArraySerializer();


    public void writePublishMessage(@NotNull final Kryo kryo, @NotNull final Output output, @NotNull final PublishPacket2 object) {
        output.writeLong(object.getTimestamp());
        output.writeLong(object.getMessageExpiryInterval());
        output.writeString(object.getTopic());
        output.writeInt(object.getPacketId());
        output.writeBoolean(object.isRetain());
        output.writeBoolean(object.isDuplicateDelivery());
        // QoS is stored as its integer code and mapped back through Qos.fromCode.
        output.writeInt(object.getQos().getCode());
        output.writeString(object.getUniqueId());
        output.writeLong(object.getSequenceNumber());
        output.writeString(object.getContentType());
        output.writeString(object.getResponseTopic());

        kryo.writeObjectOrNull(output, object.getPayloadFormatIndicator(), PayloadFormatIndicator.class);

        // a length of zero stands for a missing payload
        if (object.getPayload() == null) {
            output.writeInt(0);
        } else {
            output.writeInt(object.getPayload().length);
            output.write(object.getPayload());
        }

        kryo.writeClassAndObject(output, object.getUserProperties());
        // Null subscription identifiers are written as a null marker, which readPublishMessage
        // turns into an empty array.
        kryo.writeObjectOrNull(output, object.getSubscriptionIdentifiers(), intArraySerializer);
    }

    @NotNull
    public PublishPacket2 readPublishMessage(@NotNull final Kryo kryo, @NotNull final Input input, @NotNull final Class<PublishPacket2> type) {
        // Each read here must match the type and position of its write; reading two longs or two
        // booleans in swapped order would not fail, just mix up the fields.
        final var timestamp = input.readLong();
        final var messageExpiryIntervalSec = input.readLong();
        final var topic = input.readString();
        final var packetId = input.readInt();
        final var isRetained = input.readBoolean();
        final var isDup = input.readBoolean();
        final var qos = Qos.fromCode(input.readInt());
        final var uniqueId = input.readString();
        final var sequenceNo = input.readLong();
        final var contentType = input.readString();
        final var responseTopic = input.readString();
        final var payloadFormatIndicator = kryo.readObjectOrNull(input, PayloadFormatIndicator.class);

        final var payloadLength = input.readInt();
        byte[] payload;
        // As in the writer, zero means no payload, so an empty payload is rebuilt as null.
        if (payloadLength == 0) {
            payload = null;
        } else {
            payload = input.readBytes(payloadLength);
        }

        final var properties = (UserProperties2) kryo.readClassAndObject(input);
        // requireNonNullElse gives the builder an empty ImmutableIntArray instead of null when no
        // identifiers were stored.
        final var subscriptionIds = Objects.requireNonNullElse(kryo.readObjectOrNull(input, ImmutableIntArray.class, intArraySerializer), ImmutableIntArray.of());

        // Only one QoS is stored, so the onward QoS is rebuilt equal to it.
        return new PublishPacket2(new PublishMessageBuilder.PacketBuilder()
                .withTimestamp(timestamp)
                .withTopic(topic)
                .withMessageExpiryInterval(messageExpiryIntervalSec)
                .withSequenceNumber(sequenceNo)
                .withQos(qos)
                .withOnwardQos(qos)
                .withDuplicateDelivery(isDup)
                .withRetain(isRetained)
                .withUniqueId(uniqueId).withPacketId(packetId).withUserProperties(properties)
                .withPayload(payload)
                .withContentType(contentType)
                .withPayloadFormatIndicator(payloadFormatIndicator)
                .withResponseTopic(responseTopic)
                .withSubscriptionIdentifiers(subscriptionIds)
                .build());
    }

    @Override
    @NotNull
    public Object read(@NotNull final Kryo kryo, @NotNull final Input input, @NotNull final Class type) {
        return readPublishMessage(kryo, input, type);
    }

    @Override
    public void write(@NotNull final Kryo kryo, @NotNull final Output output, @NotNull final Object object) {
        // The cast throws ClassCastException if Kryo hands this serializer any other type.
        writePublishMessage(kryo, output, (PublishPacket2) object);
    }
}
