/*
 * Kryo serializer for SharedQueueAddReplicationRequestWrapper. It writes the shared name, an
 * offset, three nested objects and a count, and rebuilds the wrapper around a new
 * SharedQueueAddReplicationRequest. The three nested objects are handled by whatever serializers
 * the Kryo instance holds for their classes.
 */
package app.serializers.sdk;

import client.ClientRef;
import com.esotericsoftware.kryo.Kryo;
import com.esotericsoftware.kryo.Serializer;
import com.esotericsoftware.kryo.io.Input;
import com.esotericsoftware.kryo.io.Output;
import com.hivemq.extension.sdk.api.annotations.NotNull;
import config2.ConnectionRegistry;
import publish.PublishMessage;
import replication.queue.SharedQueueAddReplicationRequest;
import replication.wrapper.SharedQueueAddReplicationRequestWrapper;

public class SessionStateSerializer extends Serializer {

  public void writeSessionState(@NotNull Kryo kryo, @NotNull Output output, @NotNull SharedQueueAddReplicationRequestWrapper object) {
    output.writeString(object.getSharedName());
    output.writeLong(object.getOffset());

    // writeObject stores no class tag, so the reader must name the classes itself, in this same
    // order: state, queue item, marker.
    kryo.writeObject(output, object.getState());
    kryo.writeObject(output, object.getQueueItem());
    kryo.writeObject(output, object.getMarker());

    output.writeInt(object.getCount());
  }

  public @NotNull SharedQueueAddReplicationRequestWrapper readSessionState(@NotNull Kryo kryo, @NotNull Input input, @NotNull Class<SharedQueueAddReplicationRequestWrapper> type) {
    // The shared name and the offset are read into topic and timestamp. The names differ, but the
    // positions match the writer.
    final String topic = input.readString();
    final long timestamp = input.readLong();

    final ConnectionRegistry.ConnectionEntry state = kryo.readObject(input, ConnectionRegistry.ConnectionEntry.class);
    final PublishMessage queueItem = kryo.readObject(input, PublishMessage.class);
    final ClientRef marker = kryo.readObject(input, ClientRef.class);
    // The count written last is read as limit and passed as the request's final argument.
    final int limit = input.readInt();

    // SharedQueueAddReplicationRequest takes its arguments in a different order than the wire: the item comes before
    // the timestamp here.
    return new SharedQueueAddReplicationRequestWrapper(new SharedQueueAddReplicationRequest(topic,
            queueItem,
            timestamp,
            state,
            marker,
            limit));
  }

  @Override
  public @NotNull Object read(@NotNull Kryo kryo, @NotNull Input input, @NotNull Class type) {
    return readSessionState(kryo, input, type);
  }

  @Override
  public void write(@NotNull Kryo kryo, @NotNull Output output, @NotNull Object object) {
    writeSessionState(kryo, output, (SharedQueueAddReplicationRequestWrapper) object);
  }
}
