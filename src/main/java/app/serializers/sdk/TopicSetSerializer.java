/*
 * Kryo serializer for QueueReplicateAllRequest40, whose written form is just its item set with a
 * class tag. Reading wraps that set in a new request.
 */
package app.serializers.sdk;

import com.esotericsoftware.kryo.Kryo;
import com.esotericsoftware.kryo.Serializer;
import com.esotericsoftware.kryo.io.Input;
import com.esotericsoftware.kryo.io.Output;
import com.google.common.collect.ImmutableSet;
import com.hivemq.extension.sdk.api.annotations.NotNull;
import replication.wrapper.QueueReplicateAllRequest40;

public class TopicSetSerializer extends Serializer {

  @SuppressWarnings("unchecked")
  public void writeTopicSet(@NotNull Kryo kryo, @NotNull Output output, @NotNull QueueReplicateAllRequest40 object) {
    // writeClassAndObject stores the set's class first, so the reader can restore the set without
    // a type argument.
    kryo.writeClassAndObject(output, object.getItems());
  }

  @SuppressWarnings("unchecked")
  public @NotNull QueueReplicateAllRequest40 readTopicSet(@NotNull Kryo kryo, @NotNull Input input, @NotNull Class<QueueReplicateAllRequest40> type) {
    // A stored object that is not an ImmutableSet makes this cast throw ClassCastException.
    final ImmutableSet items = (ImmutableSet) kryo.readClassAndObject(input);
    return new QueueReplicateAllRequest40(items);
  }

  @Override
  public @NotNull Object read(@NotNull Kryo kryo, @NotNull Input input, @NotNull Class type) {
    return readTopicSet(kryo, input, type);
  }

  @Override
  public void write(@NotNull Kryo kryo, @NotNull Output output, @NotNull Object object) {
    writeTopicSet(kryo, output, (QueueReplicateAllRequest40 ) object);
  }
}
