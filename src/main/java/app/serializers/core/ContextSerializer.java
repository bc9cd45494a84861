/*
 * Kryo serializer that turns a MetricsHistory into a fixed sequence of fields and rebuilds it from
 * that sequence. writeContext copies the seven time-keyed maps, then writes the max points, the
 * interval and the node id, then the snapshot with its class tag, then each map through the shared
 * ImmutableMapSerializer, and finally the window factor. readContext reads the same fields in the
 * same order and only then builds the history, because the constructor needs the window factor
 * stored at the very end. The read and write overrides just cast and delegate, so both methods
 * must change together whenever a field is added, dropped or moved.
 */
package app.serializers.core;

import codec.ImmutableMapSerializer;
import com.esotericsoftware.kryo.Kryo;
import com.esotericsoftware.kryo.Serializer;
import com.esotericsoftware.kryo.io.Input;
import com.esotericsoftware.kryo.io.Output;
import com.google.common.collect.ImmutableMap;
import com.hivemq.extension.sdk.api.annotations.NotNull;
import dashboard.metrics.CounterSample;
import dashboard.metrics.MetricsHistory;
import dashboard.metrics.MetricsSnapshot;
import java.util.List;

public class ContextSerializer extends Serializer {
  /**
   * Static, so one instance serves every serializer and both directions. Each map is passed to it
   * directly, so no class tag precedes a map on the wire and the reader must name ImmutableMap
   * itself.
   */
  private static final ImmutableMapSerializer mapSerializer = new ImmutableMapSerializer();

  public void writeContext(@NotNull Kryo kryo, @NotNull Output output, @NotNull MetricsHistory object) {
    // Copying into ImmutableMap gives the map serializer the type it expects and fixes the entries
    // before any bytes are written. Guava's copyOf throws NullPointerException on a null key or
    // value.
    final ImmutableMap<Long, Long> connections = ImmutableMap.copyOf(object.getConnections());
    final ImmutableMap<Long, CounterSample> incomingMessages = ImmutableMap.copyOf(object.getIncomingMessages());
    final ImmutableMap<Long, CounterSample> outgoingMessages = ImmutableMap.copyOf(object.getOutgoingMessages());
    final ImmutableMap<Long, Long> subscriptions = ImmutableMap.copyOf(object.getSubscriptions());
    final ImmutableMap<Long, Long> retainedMessages = ImmutableMap.copyOf(object.getRetainedMessages());
    final ImmutableMap<Long, Long> queuedMessages = ImmutableMap.copyOf(object.getQueuedMessages());
    final ImmutableMap<Long, Long> nodeCounts = ImmutableMap.copyOf(object.getNodeCounts());

    output.writeInt(object.getMaxPoints());
    output.writeInt(object.getInterval());
    output.writeString(object.getNodeId());

    // The snapshot is the one nested object stored with its class tag, so readClassAndObject can
    // rebuild it without being told its type.
    kryo.writeClassAndObject(output, object.getSnapshot());

    kryo.writeObject(output, connections, mapSerializer);
    kryo.writeObject(output, incomingMessages, mapSerializer);
    kryo.writeObject(output, outgoingMessages, mapSerializer);
    kryo.writeObject(output, subscriptions, mapSerializer);
    kryo.writeObject(output, retainedMessages, mapSerializer);
    kryo.writeObject(output, queuedMessages, mapSerializer);
    kryo.writeObject(output, nodeCounts, mapSerializer);

    output.writeInt(object.getWindowFactor());
  }

  public @NotNull MetricsHistory readContext(@NotNull Kryo kryo, @NotNull Input input, @NotNull Class<MetricsHistory> type) {
    final int maxPoints = input.readInt();
    final int interval = input.readInt();
    final String nodeId = input.readString();
    final MetricsSnapshot snapshot = (MetricsSnapshot) kryo.readClassAndObject(input);
    final ImmutableMap<Long, Long> connections = kryo.readObject(input, ImmutableMap.class, mapSerializer);
    final ImmutableMap<Long, CounterSample> incomingMessages = kryo.readObject(input, ImmutableMap.class, mapSerializer);
    final ImmutableMap<Long, CounterSample> outgoingMessages = kryo.readObject(input, ImmutableMap.class, mapSerializer);
    final ImmutableMap<Long, Long> subscriptions = kryo.readObject(input, ImmutableMap.class, mapSerializer);
    final ImmutableMap<Long, Long> retainedMessages = kryo.readObject(input, ImmutableMap.class, mapSerializer);
    final ImmutableMap<Long, Long> queuedMessages = kryo.readObject(input, ImmutableMap.class, mapSerializer);
    final ImmutableMap<Long, Long> nodeCounts = kryo.readObject(input, ImmutableMap.class, mapSerializer);
    final int windowFactor = input.readInt();

    // The constructor runs only after every field has been read. The decoded maps are then merged
    // into the history's own maps with putAll rather than handed over.
    final MetricsHistory history = new MetricsHistory(maxPoints, interval, windowFactor);
    history.getConnections().putAll(connections);
    history.getIncomingMessages().putAll(incomingMessages);
    history.getOutgoingMessages().putAll(outgoingMessages);
    history.getSubscriptions().putAll(subscriptions);
    history.getRetainedMessages().putAll(retainedMessages);
    history.getQueuedMessages().putAll(queuedMessages);
    history.getNodeCounts().putAll(nodeCounts);
    history.setNodeId(nodeId);
    history.setSnapshot(snapshot);

    return history;
  }

  @Override
  public @NotNull Object read(@NotNull Kryo kryo, @NotNull Input input, @NotNull Class type) {
    return readContext(kryo, input, type);
  }

  @Override
  public void write(@NotNull Kryo kryo, @NotNull Output output, @NotNull Object object) {
    writeContext(kryo, output, (MetricsHistory) object);
  }
}
