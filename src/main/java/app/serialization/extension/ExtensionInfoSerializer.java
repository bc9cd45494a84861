/*
 * Encodes a TelmeLin as a fixed sequence of fields, using sentinel values instead of null markers:
 * -1 for an absent qos or payload format indicator, zero length for absent byte arrays, and 0 for
 * an absent expiry interval. readInfo reads the same sequence, turns each sentinel back into null,
 * and checks byte-array lengths before reading them. User properties are the only field written
 * with its class.
 */
package app.serialization.extension;

import format.PayloadFormatIndicator;

import com.esotericsoftware.kryo.Kryo;
import com.esotericsoftware.kryo.KryoException;
import com.esotericsoftware.kryo.Serializer;
import com.esotericsoftware.kryo.io.Input;
import com.esotericsoftware.kryo.io.Output;
import com.hivemq.extension.sdk.api.annotations.NotNull;

import qos.Qos;

import app.mqtt.base.UserProperties2;

import retained2.TelmeLin;

public class ExtensionInfoSerializer extends Serializer {

    public void writeInfo(@NotNull Kryo kryo, @NotNull Output output, @NotNull TelmeLin object) {

        output.writeString(object.getTopic());

        // -1 marks a null qos. readInfo maps it back to null and passes any other code to
        // Qos.fromCode.
        output.writeInt
        (
            (object.getQos() == null) ? -1 : object.getQos().getCode()
        );

        // A null array and an empty array both write length 0, and both read back as null.
        if (object.getPayload() == null) {
            output.writeInt(0);
        } else {
            output.writeInt(object.getPayload().length);
            output.write(object.getPayload());
        }

        output.writeLong(object.getTimestamp());

        output.writeString(object.getContentType());

        output.writeString(object.getResponseTopic());

        if (object.getPublisherId() == null) {
            output.writeInt(-1);
        } else {
            output.writeInt(object.getPublisherId().getCode());
        }

        if (object.getCorrelationData() == null) {
            output.writeInt(0);
        } else {
            output.writeInt(object.getCorrelationData().length);
            output.write(object.getCorrelationData());
        }

        if (object.getMessageExpiryInterval() == null) {
            // 0 stands for null here, so an explicit expiry interval of 0 also reads back as null.
            output.writeLong(0L);
        } else {
            output.writeLong(object.getMessageExpiryInterval());
        }

        // Written with its class so readInfo can rebuild it with readClassAndObject; the stored
        // object must be a UserProperties2 for the cast there.
        kryo.writeClassAndObject(output, object.getUserProperties());

        output.writeBoolean(object.isEmpty());

    }

    @SuppressWarnings("unchecked")
    public @NotNull TelmeLin readInfo(@NotNull Kryo kryo, @NotNull Input input, @NotNull Class<TelmeLin> type) {

        final String topic = input.readString();

        final int i = input.readInt();
        final Qos qos;
        if (i == -1) {
            qos = null;
        } else {
            qos = Qos.fromCode(i);
        }

        int payloadLen = input.readInt();
        // A negative length throws KryoException before any bytes are read.
        checkLength(payloadLen);
        final byte[] payload;
        if (payloadLen == 0) {
            payload = null;
        } else {
            payload = input.readBytes(payloadLen);
        }

        final long timestamp = input.readLong();

        final String contentType = input.readString();

        final String responseTopic = input.readString();

        // Uses the same -1 sentinel as qos; any other code goes to
        // PayloadFormatIndicator.fromCode.
        int publishIndicator = input.readInt();
        final PayloadFormatIndicator publisherId;
        if (publishIndicator == -1) {
            publisherId = null;
        } else {
            publisherId = PayloadFormatIndicator.fromCode(publishIndicator);
        }

        final int correlationLen = input.readInt();
        checkLength(correlationLen);
        final byte[] correlationData;
        if (correlationLen == 0) {
            correlationData = null;
        } else {
            correlationData = input.readBytes(correlationLen);
        }

        // Only 0 maps to null; any other value, including a negative one, is kept as written.
        final long longCandidate = input.readLong();
        final Long messageExpiryInterval;
        if (longCandidate == 0L) {
            messageExpiryInterval = null;
        } else {
            messageExpiryInterval = longCandidate;
        }

        final UserProperties2 userProperties;
        userProperties = (UserProperties2) kryo.readClassAndObject(input);

        final boolean empty = input.readBoolean();

        return new TelmeLin(topic, qos, payload, timestamp, contentType, responseTopic, correlationData, userProperties, publisherId, messageExpiryInterval, empty);
    }

    /**
     * Rejects only negative lengths; a length beyond the remaining input is left to readBytes.
     */
    private static void checkLength(final int length) {
        if (length < 0) {
            throw new KryoException("Invalid length: " + length);
        }
    }

    @Override
    @NotNull
    public Object read(@NotNull Kryo kryo, @NotNull Input input, @NotNull Class aClass) {
        return readInfo(kryo, input, aClass);
    }

    @Override
    public void write(@NotNull Kryo kryo, @NotNull Output output, @NotNull Object o) {
        writeInfo(kryo, output, (TelmeLin) o);
    }
}
