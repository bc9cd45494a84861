/*
 * Kryo serializer for SharedSubscriptionListRequestWrapper. It writes the shared name, an enabled
 * flag, the queue item list and a durable flag, and rebuilds the wrapper around a new
 * QueueBatchedAddRequest made from the same four values, read in the same order.
 */
package app.serializers.sdk;

import codec.ImmutableListSerializer;
import com.esotericsoftware.kryo.Kryo;
import com.esotericsoftware.kryo.Serializer;
import com.esotericsoftware.kryo.io.Input;
import com.esotericsoftware.kryo.io.Output;
import com.hivemq.extension.sdk.api.annotations.NotNull;
import java.util.List;
import replication.queue.QueueBatchedAddRequest;
import replication.wrapper.SharedSubscriptionListRequestWrapper;

public class GroupSerializer extends Serializer {

  /**
   * Each instance owns one list serializer, used in both directions. The list is passed to it
   * directly, so no class tag precedes the list on the wire.
   */
  public final @NotNull ImmutableListSerializer listSerializer = new ImmutableListSerializer();

  public void writeGroup(@NotNull Kryo kryo, @NotNull Output output, @NotNull SharedSubscriptionListRequestWrapper object) {
    output.writeString(object.getSharedName());
    output.writeBoolean(object.isEnabled());
    kryo.writeObject(output, object.getQueueItems(), listSerializer);
    output.writeBoolean(object.isDurable());
  }

  public @NotNull SharedSubscriptionListRequestWrapper readGroup(@NotNull Kryo kryo, @NotNull Input input, @NotNull Class<SharedSubscriptionListRequestWrapper> type) {
    final String sharedGroup = input.readString();
    final boolean enabled = input.readBoolean();
    // The list is read between the two booleans, exactly where writeGroup placed it. The elements
    // come back as a raw List, which is passed unchanged to the request.
    final List queueItems = kryo.readObject(input, List.class, listSerializer);
    final boolean durable = input.readBoolean();

    return new SharedSubscriptionListRequestWrapper(new QueueBatchedAddRequest(sharedGroup,
            enabled,
            queueItems,
            durable));
  }

  @Override
  public @NotNull Object read(@NotNull Kryo kryo, @NotNull Input input, @NotNull Class type) {
    return readGroup(kryo, input, type);
  }

  @Override
  public void write(@NotNull Kryo kryo, @NotNull Output output, @NotNull Object object) {
    writeGroup(kryo, output, (SharedSubscriptionListRequestWrapper) object);
  }
}
