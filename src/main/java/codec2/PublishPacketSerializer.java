/*
 * Encodes a PublishPacket into a Kryo Output and decodes it back in a fixed field order, wrapping
 * the decoded PacketBase in a new PublishPacket. The layout matches MessagePacketSerializer's,
 * except that no correlation data sits between qos and retain, so bytes written by one serializer
 * cannot be read by the other. Nested values use the injected list, int-array and map codecs. A
 * trailing length block, always zero on write, lets the reader skip any bytes counted there.
 */
package codec2;

import com.esotericsoftware.kryo.io.Input;
import com.esotericsoftware.kryo.io.Output;
import com.google.common.primitives.ImmutableIntArray;
import com.hivemq.extension.sdk.api.annotations.NotNull;

import codec.Codec;
import codec.ListCodec;
import codec.MapCodec;
import codec.VarIntArraySerializer;
import format.PayloadFormatIndicator;
import origin.Origin;
import properties.UserProperties;
import publish.PacketBase;
import app.executors2.PublishPacket;
import qos.Qos;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class PublishPacketSerializer implements Codec {

  @NotNull
  private final ListCodec byteCodec;

  @NotNull
  private final MapCodec stringCodec;

  @NotNull
  private final VarIntArraySerializer intArrayCodec;

  @NotNull
  private final ClientIdCodec clientIdCodec;

  @Inject
  public PublishPacketSerializer(
    final @NotNull ListCodec byteCodec,
    final @NotNull MapCodec stringCodec,
    final @NotNull VarIntArraySerializer intArrayCodec,
    final @NotNull ClientIdCodec clientIdCodec) {

    this.byteCodec = byteCodec;
    this.stringCodec = stringCodec;
    this.intArrayCodec = intArrayCodec;
    this.clientIdCodec = clientIdCodec;
  }

  public void writePublishPacket(
    final @NotNull PublishPacket packet, final @NotNull Output output) {

    output.writeString(packet.topic());
    output.writeLong(packet.expiry());
    output.writeString(packet.contentType());
    output.writeInt(packet.qos().getValue());
    output.writeBoolean(packet.retain());

    output.writeInt(packet.packetId());
    output.writeBoolean(packet.duplicate());
    output.writeLong(packet.subscriptionId());
    final PayloadFormatIndicator indicator = packet.payloadFormat();
    // Zero means a null indicator. Otherwise the value is stored plus one, so a value of 2 is
    // written as 3 and read back as fromValue(2).
    output.writeVarInt(indicator == null ? 0 : indicator.getValue() + 1, true);
    output.writeString(packet.responseTopic());
    output.writeString(packet.correlationLabel());
    // The payload uses the nullable byte-array form, so a null payload survives the round trip.
    // readNullable reads it back at the same position.
    ByteArrayCodec.INSTANCE.writeNullable(packet.payloadBytes(), output);

    // The properties are encoded element by element with clientIdCodec and must be read back with
    // the same codec.
    byteCodec.writeList(packet.userProperties().getProperties(), clientIdCodec, output);
    intArrayCodec.writeIntArray(packet.intArray(), output);
    output.writeLong(packet.timestamp());
    stringCodec.writeMap(
      packet.extras().toMap(), StringCodec.INSTANCE, ByteArrayCodec.INSTANCE, output);

    // This zero is written only so that the stream ends in the length block that readPublishPacket
    // consumes.
    final int rootLength = 0;
    output.writeVarInt(rootLength, true);
  }

  @NotNull
  public PublishPacket readPublishPacket(final @NotNull Input input) {

    final String topic = input.readString();
    final long expiry = input.readLong();
    final String contentType = input.readString();
    // The int written from qos.getValue() is mapped back through Qos.fromValue.
    final Qos qos = Qos.fromValue(input.readInt());
    final boolean retain = input.readBoolean();

    final int packetId = input.readInt();
    final boolean duplicate = input.readBoolean();
    final long subscriptionId = input.readLong();
    final int intIndicator = input.readVarInt(true);
    final PayloadFormatIndicator indicator =
      intIndicator == 0 ? null : PayloadFormatIndicator.fromValue(intIndicator - 1);
    final String responseTopic = input.readString();
    final String correlationLabel = input.readString();
    final byte[] payload = ByteArrayCodec.INSTANCE.readNullable(input);

    final var properties =
      byteCodec.readList(clientIdCodec, input);
    final UserProperties userProperties = UserProperties.of(properties);

    final ImmutableIntArray intArray = intArrayCodec.readIntArray(input);
    final long timestamp = input.readLong();
    final var extras = Origin.of(stringCodec.readMap(StringCodec.INSTANCE, ByteArrayCodec.INSTANCE, input));

    // Skips as many bytes as the trailing count names, which is zero for streams from
    // writePublishPacket.
    final int rootLength = input.readVarInt(true);
    input.skip(rootLength);

    // maxQos is not part of the format, so it is set to the decoded qos.
    return new PublishPacket(
      new PacketBase.PacketBuilder()
        .topic(topic)
        .expiry(expiry)
        .contentType(contentType)
        .qos(qos)
        .maxQos(qos)
        .retain(retain)
        .packetId(packetId)
        .duplicate(duplicate)
        .subscriptionId(subscriptionId)
        .payloadFormat(indicator)
        .responseTopic(responseTopic)
        .correlationLabel(correlationLabel)
        .payloadBytes(payload)
        .userProperties(userProperties)
        .intArray(intArray)
        .timestamp(timestamp)
        .origin(extras)
        .build());
  }

  @Override
  @NotNull
  public Object read2(final @NotNull Input input) {

    return readPublishPacket(input);
  }

  @Override
  public void write2(final @NotNull Object publish, final @NotNull Output output) {

    writePublishPacket((PublishPacket) publish, output);
  }
}
