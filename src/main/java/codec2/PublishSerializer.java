/*
 * Encodes a MessageWrapper as the packet id, the state value, the reason string, a list of user
 * properties, two optional longs and a trailing length block, and decodes the same sequence back
 * into a MessageWrapper. The constructor-injected list codec and identifier codec handle the
 * property entries in both directions.
 */
package codec2;

import com.esotericsoftware.kryo.io.Input;
import com.esotericsoftware.kryo.io.Output;
import com.hivemq.extension.sdk.api.annotations.NotNull;

import codec.Codec;
import codec.ListCodec;
import properties.UserProperties;
import state.PublishState;
import pubrel.MessageWrapper;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class PublishSerializer implements Codec {

  @NotNull
  private final ListCodec codec;

  @NotNull
  private final ClientIdCodec identifierCodec;

  @Inject
  public PublishSerializer(
    final @NotNull ListCodec codec,
    final @NotNull ClientIdCodec identifierCodec) {

    this.codec = codec;
    this.identifierCodec = identifierCodec;
  }

  public void writePublish(final @NotNull MessageWrapper publish, final @NotNull Output output) {

    output.writeInt(publish.packetId());
    output.writeInt(publish.state().getValue());
    output.writeString(publish.reasonString());

    codec.writeList(publish.userProperties().getProperties(), identifierCodec, output);

    // Each optional long is preceded by a presence byte. A 0 means null and nothing follows it,
    // and a 1 is followed by the eight-byte value.
    final Long expiryInterval = publish.expiryInterval();
    if (expiryInterval == null) {
      output.writeByte(0);
    } else {
      output.writeByte(1);
      output.writeLong(expiryInterval);
    }

    final Long messageExpiry = publish.messageExpiry();
    if (messageExpiry == null) {
      output.writeByte(0);
    } else {
      output.writeByte(1);
      output.writeLong(messageExpiry);
    }

    final int rootLength = 0;
    output.writeVarInt(rootLength, true);
  }

  @NotNull
  public MessageWrapper readPublish(final @NotNull Input input) {

    final int packetId = input.readInt();
    final PublishState state = PublishState.fromValue(input.readInt());
    final String reasonString = input.readString();

    final var listEntries =
      codec.readList(identifierCodec, input);
    final UserProperties userProperties = UserProperties.of(listEntries);

    // Any non-zero presence byte counts as present. The wire order is expiry interval, then
    // message expiry, while the constructor below takes them in the opposite order.
    final Long expiryInterval = input.readByte() == 0 ? null : input.readLong();
    final Long messageExpiry = input.readByte() == 0 ? null : input.readLong();

    // The count is zero on write. The reader skips whatever count it finds, so any bytes counted
    // there are ignored.
    final int rootLength = input.readVarInt(true);
    input.skip(rootLength);

    return new MessageWrapper(
      packetId,
      state,
      reasonString,
      userProperties,
      messageExpiry,
      expiryInterval);
  }

  @Override
  @NotNull
  public Object read2(final @NotNull Input input) {

    return readPublish(input);
  }

  @Override
  public void write2(final @NotNull Object publish, final @NotNull Output output) {

    writePublish((MessageWrapper) publish, output);
  }
}
