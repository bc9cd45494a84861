/*
 * Persists a TelmeLin as a flat Kryo record. Kryo's write and read delegate to
 * writeConnectionRecord and readConnectionRecord. Those methods write fixed fields directly, use a
 * null-marked object for the payload format indicator and length-prefix the raw byte arrays. Each
 * user property goes through a shared UserPropertySerializer. The properties are stored as a count
 * followed by bare name/value pairs rather than as one Kryo object, so the reader rebuilds the
 * UserProperties2 itself.
 */
package serialization;

import com.esotericsoftware.kryo.Kryo;
import com.esotericsoftware.kryo.Serializer;
import com.esotericsoftware.kryo.io.Input;
import com.esotericsoftware.kryo.io.Output;
import com.google.common.collect.ImmutableList;
import com.hivemq.extension.sdk.api.annotations.NotNull;

import format.PayloadFormatIndicator;
import origin.Origin;
import qos.Qos;
import app.mqtt.base.UserProperties2;
import app.userproperties.UserProperty;
import retained2.TelmeLin;

import java.nio.charset.StandardCharsets;

/**
 * Writes a TelmeLin field by field, and readConnectionRecord must read the same fields in
 * the same order. Origin is not stored, so every record reads back with Origin.getDefault().
 */
public class ConnectionRecordSerializer extends Serializer {
    /**
     * The serializer is held statically and called directly, so each property is written as bare
     * name and value strings with no Kryo class tag in front.
     */
    @NotNull
    private static final UserPropertySerializer userPropertySerializer = new UserPropertySerializer();

    public void writeConnectionRecord(@NotNull final Kryo kryo, @NotNull final Output output, @NotNull final TelmeLin object) {
        output.writeInt(object.getQos().getCode());
        // getPayloadBytes must not be null, because its length is written first so the reader
        // knows how many bytes to take; an empty array round-trips as an empty array, unlike the
        // payload below.
        output.writeInt(object.getPayloadBytes().length);
        output.write(object.getPayloadBytes());
        output.writeLong(object.getTimestamp());
        output.writeString(object.getContentType());
        output.writeString(object.getResponseTopic());
        kryo.writeObjectOrNull(output, object.getPayloadFormatIndicator(), PayloadFormatIndicator.class);
        // a length of zero stands for a missing payload
        if (object.getPayload() == null) {
            // readConnectionRecord turns a zero length back into null, so a non-null but empty
            // payload also reads back as null.
            output.writeInt(0);
        } else {
            output.writeInt(object.getPayload().length);
            output.write(object.getPayload());
        }

        // The count comes first, then each pair; with two properties the stream holds 2, name1,
        // value1, name2, value2.
        ImmutableList<UserProperty> asList = object.getUserProperties().asList();
        output.writeInt(asList.size());

        for (final var userProperty : asList) {
            userPropertySerializer.writeUserProperty(kryo, output, userProperty);
        }

        // The topic is stored as UTF-8 bytes behind an int length rather than through writeString;
        // an empty topic writes length 0.
        final var bytes = object.getTopic().getBytes(StandardCharsets.UTF_8);

        output.writeInt(bytes.length);
        output.writeBytes(bytes);
    }

    @NotNull
    public TelmeLin readConnectionRecord(@NotNull final Kryo kryo, @NotNull final Input input, @NotNull final Class<TelmeLin> type) {
        final var qos = Qos.fromCode(input.readInt());
        final var payloadBytesLen = input.readInt();
        final var payloadBytes = input.readBytes(payloadBytesLen);

        final var timestamp = input.readLong();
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

        final var propListSize = input.readInt();
        final var userProperties = ImmutableList.<UserProperty>builder();

        // Exactly propListSize pairs are read; a count of zero leaves an empty property list.
        for (int i = 0; i < propListSize; i++) {
            final var userProperty = userPropertySerializer.readUserProperty(kryo, input, UserProperty.class);
            userProperties.add(userProperty);
        }


        final var bytesLength = input.readInt();
        final var bytes = input.readBytes(bytesLength);

        final String topic;

        // an empty topic is read back as a placeholder value
        if (bytes.length > 0) {
            topic = new String(bytes, StandardCharsets.UTF_8);
        } else {
            topic = "NOT_SET";
        }

        // The pairs are wrapped with UserProperties2.of here because they were stored as plain
        // name/value strings, not as a UserProperties2 object.
        return new TelmeLin(payloadBytes, qos, topic, timestamp, UserProperties2.of(userProperties.build()), contentType, responseTopic, payload, payloadFormatIndicator, Origin.getDefault());
    }

    @Override
    @NotNull
    public Object read(@NotNull final Kryo kryo, @NotNull final Input input, @NotNull final Class type) {
        return readConnectionRecord(kryo, input, type);
    }

    @Override
    public void write(@NotNull final Kryo kryo, @NotNull final Output output, @NotNull final Object object) {
        writeConnectionRecord(kryo, output, (TelmeLin) object);
    }
}
