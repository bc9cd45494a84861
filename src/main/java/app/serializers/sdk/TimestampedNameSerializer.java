/*
 * Kryo serializer for SharedMessagesRequestWrapper. It writes the shared name, an offset and a
 * count, and rebuilds the wrapper around a new SharedMessagesRequest made from those three values.
 */
package app.serializers.sdk;

import com.esotericsoftware.kryo.Kryo;
import com.esotericsoftware.kryo.Serializer;
import com.esotericsoftware.kryo.io.Input;
import com.esotericsoftware.kryo.io.Output;
import com.hivemq.extension.sdk.api.annotations.NotNull;
import replication.queue.SharedMessagesRequest;
import replication.wrapper.SharedMessagesRequestWrapper;

public class TimestampedNameSerializer extends Serializer {

  /**
   * The layout is a string, a long and an int with no separators, so readTimestampedName must read
   * the same three types in the same order.
   */
  public void writeTimestampedName(@NotNull Kryo kryo, @NotNull Output output, @NotNull SharedMessagesRequestWrapper object) {
    output.writeString(object.getSharedName());
    output.writeLong(object.getOffset());
    output.writeInt(object.getCount());
  }

  public @NotNull SharedMessagesRequestWrapper readTimestampedName(@NotNull Kryo kryo, @NotNull Input input, @NotNull Class<SharedMessagesRequestWrapper> type) {
    final String topic = input.readString();
    final long timestamp = input.readLong();
    final int limit = input.readInt();

    // The offset, read as timestamp, and the count, read as limit, go to the request in the same
    // positions they held on the wire.
    return new SharedMessagesRequestWrapper(new SharedMessagesRequest(topic,
            timestamp,
            limit));
  }

  @Override
  public @NotNull Object read(@NotNull Kryo kryo, @NotNull Input input, @NotNull Class type) {
    return readTimestampedName(kryo, input, type);
  }

  @Override
  public void write(@NotNull Kryo kryo, @NotNull Output output, @NotNull Object object) {
    writeTimestampedName(kryo, output, (SharedMessagesRequestWrapper) object);
  }
}
