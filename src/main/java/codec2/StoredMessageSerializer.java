/*
 * Kryo serializer for Metadata. It writes qos, the length-prefixed payload, the expiry, the topic,
 * the response topic, an optional payload format indicator, length-prefixed correlation data and
 * the user properties, and reads them back in that order. Only these fields are stored, so on read
 * the third Metadata argument is the fixed string "NOT_SET" and the origin is Origin.empty().
 */
package codec2;

import com.esotericsoftware.kryo.Kryo;
import com.esotericsoftware.kryo.Serializer;
import com.esotericsoftware.kryo.io.Input;
import com.esotericsoftware.kryo.io.Output;
import com.hivemq.extension.sdk.api.annotations.NotNull;

import format.PayloadFormatIndicator;
import origin.Origin;
import properties.UserProperties;
import qos.Qos;
import message.Metadata;

public class StoredMessageSerializer extends Serializer {

  public void writeStored(
    final @NotNull Kryo kryo, final @NotNull Output output, final @NotNull Metadata pubPacket) {

    output.writeInt(pubPacket.qos().getValue()); // qos
    output.writeInt(pubPacket.payload().length);
    output.write(pubPacket.payload());
    output.writeLong(pubPacket.expiry());

    output.writeString(pubPacket.topic());
    output.writeString(pubPacket.responseTopic());
    // writeObjectOrNull marks null before the value, so a missing indicator round-trips as null
    // through readObjectOrNull with the same class.
    kryo.writeObjectOrNull(output, pubPacket.payloadFormat(), PayloadFormatIndicator.class);

    // A zero length stands for absent correlation data. Otherwise the length precedes the bytes,
    // so three bytes of data become the int 3 followed by those bytes.
    if (pubPacket.correlationData() == null) {
      output.writeInt(0);
    } else {
      output.writeInt(pubPacket.correlationData().length);
      output.write(pubPacket.correlationData());
    }

    kryo.writeClassAndObject(output, pubPacket.userProperties());
  }

  public @NotNull Metadata readStored(
    final @NotNull Kryo kryo, final @NotNull Input input, final @NotNull Class<Metadata> aClass) {

    final Qos qos = Qos.fromValue(input.readInt());
    final byte[] payload = input.readBytes(input.readInt());
    final long expiryInterval = input.readLong();

    final String topic = input.readString();
    final String responseTopic = input.readString();
    final PayloadFormatIndicator payloadFormat =
      kryo.readObjectOrNull(input, PayloadFormatIndicator.class);

    // Zero means absent, so correlationData stays null.
    final int isCorrelationData = input.readInt();
    final byte[] correlationData;
    if (isCorrelationData == 0) {
      correlationData = null;
    } else {
      correlationData = input.readBytes(isCorrelationData);
    }

    final UserProperties userProperties = (UserProperties) kryo.readClassAndObject(input);

    return new Metadata(
      payload,
      qos,
      "NOT_SET",
      expiryInterval,
      userProperties,
      topic,
      responseTopic,
      correlationData,
      payloadFormat,
      Origin.empty());
  }

  @Override
  public @NotNull Object read(
    final @NotNull Kryo kryo, final @NotNull Input input, final @NotNull Class aClass) {

    return readStored(kryo, input, aClass);
  }

  @Override
  public void write(
    final @NotNull Kryo kryo, final @NotNull Output output, final @NotNull Object o) {

    writeStored(kryo, output, (Metadata) o);
  }
}
