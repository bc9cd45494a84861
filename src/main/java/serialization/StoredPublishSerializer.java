/*
 * Encodes a PublishMessage for Kryo. Kryo's write and read hand off to writeStoredPublish and
 * readStoredPublish, which must stay in step field by field. The order is timestamp, expiry,
 * topic, packet id, the two flags and QoS, the unique id and then the length-prefixed message
 * bytes. After those come the sequence number, the two strings, the null-marked payload format
 * indicator, the payload, the class-tagged user properties and the subscription identifiers. The
 * reader returns the PublishMessage built by a PacketBuilder directly, without a wrapper.
 */
package serialization;

import codec.ImmutableIntArraySerializer2;

import com.esotericsoftware.kryo.Kryo;
import com.esotericsoftware.kryo.Serializer;
import com.esotericsoftware.kryo.io.Input;
import com.esotericsoftware.kryo.io.Output;
import com.google.common.primitives.ImmutableIntArray;
import com.hivemq.extension.sdk.api.annotations.NotNull;

import format.PayloadFormatIndicator;
import qos.Qos;
import app.mqtt.base.UserProperties2;
import publish.PublishMessage;
import publish.PublishMessageBuilder;

import java.util.Objects;

public class StoredPublishSerializer extends Serializer {
    @NotNull
    private final ImmutableIntArraySerializer2 intArraySerializer = new ImmutableIntArraySerializer2();


    public void writeStoredPublish(@NotNull final Kryo kryo, @NotNull final Output output, @NotNull final PublishMessage object) {
        output.writeLong(object.getTimestamp());
        output.writeLong(object.getMessageExpiryInterval());
        output.writeString(object.getTopic());
        output.writeInt(object.getPacketId());
        output.writeBoolean(object.isRetain());
        output.writeBoolean(object.isDuplicateDelivery());
        output.writeInt(object.getQos().getCode());
        output.writeString(object.getUniqueId());
        // getMessageBytes must not be null, since its length is written first; unlike the payload,
        // an empty array reads back as an empty array.
        final byte[] messageBytes = object.getMessageBytes();
        output.writeInt(messageBytes.length);
        output.write(messageBytes);
        output.writeLong(object.getSequenceNumber());
        output.writeString(object.getContentType());
        output.writeString(object.getResponseTopic());

        kryo.writeObjectOrNull(output, object.getPayloadFormatIndicator(), PayloadFormatIndicator.class);

        // a length of zero stands for a missing payload
        if (object.getPayload() == null) {
            // readStoredPublish maps zero back to null, so an empty payload returns as null.
            output.writeInt(0);
        } else {
            output.writeInt(object.getPayload().length);
            output.write(object.getPayload());
        }

        // The class tag lets the reader rebuild the stored user-properties type with a plain cast.
        kryo.writeClassAndObject(output, object.getUserProperties());
        kryo.writeObjectOrNull(output, object.getSubscriptionIdentifiers(), intArraySerializer);

    }

    @NotNull
    public PublishMessage readStoredPublish(@NotNull final Kryo kryo, @NotNull final Input input, @NotNull final Class<PublishMessage> type) {
        final var timestamp = input.readLong();
        final var messageExpiryIntervalSec = input.readLong();
        final var topic = input.readString();
        final var packetId = input.readInt();
        final var isRetained = input.readBoolean();
        final var isDup = input.readBoolean();
        final var qos = Qos.fromCode(input.readInt());
        final var uniqueId = input.readString();
        // The message-byte length is read after the unique id and before the sequence number,
        // matching the writer; for a 16-byte array the stream holds a 4-byte int 16 followed by
        // those 16 bytes.
        final int msgIdByteArrLen = input.readInt();
        final var messageBytes = input.readBytes(msgIdByteArrLen);
        final var sequenceNo = input.readLong();
        final var contentType = input.readString();
        final var responseTopic = input.readString();
        final var payloadFormatIndicator = kryo.readObjectOrNull(input, PayloadFormatIndicator.class);

        final var payloadLength = input.readInt();
        byte[] payload;
        if (payloadLength == 0) {
            payload = null;
        } else {
            payload = input.readBytes(payloadLength);
        }

        final var properties = (UserProperties2) kryo.readClassAndObject(input);
        // When no identifiers were stored, the result is an empty array, not null.
        final var subscriptionIds = Objects.requireNonNullElse(kryo.readObjectOrNull(input, ImmutableIntArray.class, intArraySerializer), ImmutableIntArray.of());

        // With only one QoS stored, the onward QoS is rebuilt equal to it.
        return new PublishMessageBuilder.PacketBuilder()
                .withTimestamp(timestamp)
                .withTopic(topic)
                .withMessageExpiryInterval(messageExpiryIntervalSec)
                .withMessageBytes(messageBytes)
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
                .build();
    }

    @Override
    @NotNull
    public Object read(@NotNull final Kryo kryo, @NotNull final Input input, @NotNull final Class type) {
        return readStoredPublish(kryo, input, type);
    }

    @Override
    public void write(@NotNull final Kryo kryo, @NotNull final Output output, @NotNull final Object object) {
        writeStoredPublish(kryo, output, (PublishMessage) object);
    }
}
