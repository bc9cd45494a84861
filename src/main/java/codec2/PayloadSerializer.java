/*
 * Kryo serializer for Payload. The bytes go out as a four-byte length followed by the raw bytes,
 * then the label string, then a four-byte count of extra bytes that readPayload reads and
 * discards.
 */
package codec2;

import com.esotericsoftware.kryo.Kryo;
import com.esotericsoftware.kryo.Serializer;
import com.esotericsoftware.kryo.io.Input;
import com.esotericsoftware.kryo.io.Output;
import com.hivemq.extension.sdk.api.annotations.NotNull;

import payload.Payload;

public class PayloadSerializer extends Serializer {

  public void writePayload(
    final @NotNull Kryo kryo, final @NotNull Output output, final @NotNull Payload payload) {

    output.writeInt(payload.bytes().length); // length of the payload value
    output.writeBytes(payload.bytes()); // payload value
    output.writeString(payload.label());

    // This count is always zero on write. It stays in the format so that readPayload can drop any
    // bytes counted there before it builds the Payload.
    final int extendedLength = 0;
    output.writeInt(extendedLength);
  }

  public @NotNull Payload readPayload(
    final @NotNull Kryo kryo, final @NotNull Input input, final @NotNull Class<Payload> aClass) {

    final byte[] bytes = input.readBytes(input.readInt());
    final String label = input.readString();

    final int extendedLength = input.readInt();

    // A zero or negative count reads nothing.
    if (extendedLength > 0) {
      input.readBytes(extendedLength);
    }

    return new Payload(label, bytes);
  }

  @Override
  public @NotNull Object read(
    final @NotNull Kryo kryo, final @NotNull Input input, final @NotNull Class aClass) {

    return readPayload(kryo, input, aClass);
  }

  @Override
  public void write(
    final @NotNull Kryo kryo, final @NotNull Output output, final @NotNull Object o) {

    writePayload(kryo, output, (Payload) o);
  }
}
