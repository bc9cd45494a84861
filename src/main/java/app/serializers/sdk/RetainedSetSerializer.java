/*
 * Kryo serializer for QueueReplicateAllRequest, whose only written content is its item set. The
 * set goes out with its class tag and comes back wrapped in a new request.
 */
package app.serializers.sdk;

import com.esotericsoftware.kryo.Kryo;
import com.esotericsoftware.kryo.Serializer;
import com.esotericsoftware.kryo.io.Input;
import com.esotericsoftware.kryo.io.Output;
import com.google.common.collect.ImmutableSet;
import com.hivemq.extension.sdk.api.annotations.NotNull;
import replication.wrapper.QueueReplicateAllRequest;

public class RetainedSetSerializer extends Serializer {

  @SuppressWarnings("unchecked")
  public void writeRetainedSet(@NotNull Kryo kryo, @NotNull Output output, @NotNull QueueReplicateAllRequest object) {
    // Because the class tag is written first, readRetainedSet can rebuild the set with
    // readClassAndObject without naming its type.
    kryo.writeClassAndObject(output, object.getItems());
  }

  @SuppressWarnings("unchecked")
  public @NotNull QueueReplicateAllRequest readRetainedSet(@NotNull Kryo kryo, @NotNull Input input, @NotNull Class<QueueReplicateAllRequest> type) {
    // If the stored object is not an ImmutableSet, this cast throws ClassCastException.
    final ImmutableSet items = (ImmutableSet) kryo.readClassAndObject(input);
    return new QueueReplicateAllRequest(items);
  }

  @Override
  public @NotNull Object read(@NotNull Kryo kryo, @NotNull Input input, @NotNull Class type) {
    return readRetainedSet(kryo, input, type);
  }

  @Override
  public void write(@NotNull Kryo kryo, @NotNull Output output, @NotNull Object object) {
    writeRetainedSet(kryo, output, (QueueReplicateAllRequest ) object);
  }
}
