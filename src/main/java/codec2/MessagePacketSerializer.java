/*
 * Encodes a PublishMessage into a Kryo Output and decodes it back field by field, in one fixed
 * order that readMessagePacket mirrors exactly, so reordering either side misreads every field
 * after the change. Nested values go through the injected codecs: user properties as a list whose
 * entries clientIdCodec handles, the int array through intArrayCodec, and extras as a
 * string-to-bytes map. A trailing length block lets the reader skip any bytes counted there. read2
 * and write2 expose the same pair through the untyped Codec interface.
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
import publish.PublishMessage;
import qos.Qos;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class MessagePacketSerializer implements Codec {

  @NotNull
  private final ListCodec byteCodec;

  @NotNull
  private final MapCodec stringCodec;

  @NotNull
  private final VarIntArraySerializer intArrayCodec;

  @NotNull
  private final ClientIdCodec clientIdCodec;

  @Inject
  public MessagePacketSerializer(
    final @NotNull ListCodec byteCodec,
    final @NotNull MapCodec stringCodec,
    final @NotNull VarIntArraySerializer intArrayCodec,
    final @NotNull ClientIdCodec clientIdCodec) {

    this.byteCodec = byteCodec;
    this.stringCodec = stringCodec;
    this.intArrayCodec = intArrayCodec;
    this.clientIdCodec = clientIdCodec;
  }

  public void writeMessagePacket(
    final @NotNull PublishMessage packet, final @NotNull Output output) {

    output.writeString(packet.topic());
    output.writeLong(packet.expiry());
    output.writeString(packet.contentType());
    output.writeInt(packet.qos().getValue());
    // Most publishes carry no correlation data, so it is written in the nullable form. The reader
    // takes it at the same position, before retain.
    ByteArrayCodec.INSTANCE.writeNullable(packet.correlationData(), output);
    output.writeBoolean(packet.retain());

    output.writeInt(packet.packetId());
    output.writeBoolean(packet.duplicate());
    output.writeLong(packet.subscriptionId());
    final PayloadFormatIndicator indicator = packet.payloadFormat();
    // Shifts the indicator up by one so that zero can mean null. An indicator whose value is 0 is
    // written as 1, and the reader subtracts one again. With positive-optimized varints, small
    // values like these take a single byte.
    output.writeVarInt(indicator == null ? 0 : indicator.getValue() + 1, true);
    output.writeString(packet.responseTopic());
    output.writeString(packet.correlationLabel());
    ByteArrayCodec.INSTANCE.writeNullable(packet.payload(), output);

    // The user properties are written as a list whose elements clientIdCodec encodes, so readList
    // with the same codec must be called at the matching position.
    byteCodec.writeList(packet.userProperties().getProperties(), clientIdCodec, output);
    intArrayCodec.writeIntArray(packet.intArray(), output);
    output.writeLong(packet.timestamp());
    stringCodec.writeMap(
      packet.extras().toMap(), StringCodec.INSTANCE, ByteArrayCodec.INSTANCE, output);

    // The writer never emits trailing bytes, but it still writes a zero count so that the stream
    // ends with the length block readMessagePacket expects.
    final int rootLength = 0;
    output.writeVarInt(rootLength, true);
  }

  @NotNull
  public PublishMessage readMessagePacket(final @NotNull Input input) {

    final String topic = input.readString();
    final long expiry = input.readLong();
    final String contentType = input.readString();
    final Qos qos = Qos.fromValue(input.readInt());
    final byte[] correlationData = ByteArrayCodec.INSTANCE.readNullable(input);

    final boolean retain = input.readBoolean();
    final int packetId = input.readInt();
    final boolean duplicate = input.readBoolean();
    final long subscriptionId = input.readLong();
    // 0 stands for no indicator, and any other value n maps back through fromValue(n - 1).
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

    // Skips the number of bytes named by the trailing count. For streams from writeMessagePacket
    // the count is zero, so nothing is skipped.
    final int rootLength = input.readVarInt(true);
    input.skip(rootLength);

    // maxQos is not stored, so it is rebuilt from the decoded qos, and both fields of the result
    // hold the same value.
    return new PacketBase.PacketBuilder()
        .topic(topic)
        .expiry(expiry)
        .contentType(contentType)
        .qos(qos)
        .maxQos(qos)
        .correlationData(correlationData)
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
        .build();
  }

  @Override
  @NotNull
  public Object read2(final @NotNull Input input) {

    return readMessagePacket(input);
  }

  @Override
  public void write2(final @NotNull Object publish, final @NotNull Output output) {

    writeMessagePacket((PublishMessage) publish, output);
  }
}
