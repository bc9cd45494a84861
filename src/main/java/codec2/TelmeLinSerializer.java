/*
 * Turns a TelmeLin into a sequence of Kryo writes and back: qos, payload, expiry, an optional
 * payload format indicator, topic, response topic, optional correlation data, user properties, an
 * extras map, the UTF-8 message text and a trailing length block. Nested values go through
 * ByteArrayCodec, StringCodec and the injected list and map codecs. read2 and write2 expose the
 * pair through the untyped Codec interface.
 */
package codec2;

import com.esotericsoftware.kryo.io.Input;
import com.esotericsoftware.kryo.io.Output;
import com.hivemq.extension.sdk.api.annotations.NotNull;

import codec.Codec;
import codec.ListCodec;
import codec.MapCodec;
import format.PayloadFormatIndicator;
import origin.Origin;
import properties.UserProperties;
import qos.Qos;
import retained2.TelmeLin;

import java.nio.charset.StandardCharsets;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Codec for TelmeLin. readRetained consumes fields in exactly the order writeRetained
 * produces them.
 */
@Singleton
public class TelmeLinSerializer implements Codec {

  @NotNull
  private final ListCodec byteCodec;

  @NotNull
  private final MapCodec stringCodec;

  @NotNull
  private final ClientIdCodec clientIdCodec;

  @Inject
  public TelmeLinSerializer(
    final @NotNull ListCodec byteCodec,
    final @NotNull MapCodec stringCodec,
    final @NotNull ClientIdCodec clientIdCodec) {

    this.byteCodec = byteCodec;
    this.stringCodec = stringCodec;
    this.clientIdCodec = clientIdCodec;
  }

  public void writeRetained(
    final @NotNull TelmeLin pubPacket,
    final @NotNull Output output) {

    output.writeInt(pubPacket.qos().getValue()); // qos
    ByteArrayCodec.INSTANCE.write2(pubPacket.payload(), output);

    output.writeLong(pubPacket.expiry());

    final PayloadFormatIndicator indicator = pubPacket.payloadFormat();
    // Zero means null. Otherwise the stored value is one more than getValue(), so a value of 1
    // goes out as 2.
    output.writeVarInt(indicator == null ? 0 : indicator.getValue() + 1, true);
    output.writeString(pubPacket.topic());
    output.writeString(pubPacket.responseTopic());
    ByteArrayCodec.INSTANCE.writeNullable(pubPacket.correlationData(), output);

    byteCodec.writeList(pubPacket.userProperties().getProperties(), clientIdCodec, output);
    stringCodec.writeMap(
      pubPacket.extras().toMap(), StringCodec.INSTANCE, ByteArrayCodec.INSTANCE, output);

    // The text is stored as a four-byte byte count plus UTF-8 bytes rather than as a Kryo string.
    // For example, "hé" becomes the count 3 and three bytes, since é takes two bytes in UTF-8.
    final byte[] bytes = pubPacket.messageText().getBytes(StandardCharsets.UTF_8);
    output.writeInt(bytes.length);
    output.writeBytes(bytes);

    // The count is always zero on write, and readRetained skips however many bytes the count
    // names.
    final int extraLength = 0;
    output.writeVarInt(extraLength, true);
  }

  @NotNull
  public TelmeLin readRetained(final @NotNull Input input) {

    final Qos qos = Qos.fromValue(input.readInt());
    // Reads the payload with readLengthPrefixed, at the position where writeRetained used
    // ByteArrayCodec.write2.
    final byte[] payload = ByteArrayCodec.INSTANCE.readLengthPrefixed(input);

    final long expiryInterval = input.readLong();
    final int intIndicator = input.readVarInt(true);

    final PayloadFormatIndicator indicator =
      intIndicator == 0 ? null : PayloadFormatIndicator.fromValue(intIndicator - 1);

    final String topic = input.readString();
    final String responseTopic = input.readString();
    final byte[] correlationData = ByteArrayCodec.INSTANCE.readNullable(input);

    final UserProperties userProperties =
      UserProperties.of(byteCodec.readList(clientIdCodec, input));

    final var extras = Origin.of(
      stringCodec.readMap(StringCodec.INSTANCE, ByteArrayCodec.INSTANCE, input));

    final byte[] messageText = input.readBytes(input.readInt());
    final String messageText2;
    // Zero bytes of text are read back as the string "NOT_SET" instead of an empty string.
    if (messageText.length > 0) {
      messageText2 = new String(messageText, StandardCharsets.UTF_8);
    } else {
      messageText2 = "NOT_SET";
    }

    final int extraLength = input.readVarInt(true);
    input.skip(extraLength);

    return new TelmeLin(
      payload,
      qos,
      messageText2,
      expiryInterval,
      userProperties,
      responseTopic,
      topic,
      correlationData,
      indicator,
      extras
    );
  }

  @Override
  @NotNull
  public Object read2(final @NotNull Input input) {

    return readRetained(input);
  }

  @Override
  public void write2(final @NotNull Object pubPacket, final @NotNull Output output) {

    writeRetained((TelmeLin) pubPacket, output);
  }
}
