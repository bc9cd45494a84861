/*
 * Kryo serializer that writes a MetricsSnapshot as fifteen values and reads them back into a fresh
 * snapshot through its setters. The byte layout is just the order in writeDetail: two ints, six
 * longs, two strings, then five longs. readDetail must consume exactly that sequence, and the read
 * and write overrides only cast and delegate.
 */
package app.serializers.core;

import com.esotericsoftware.kryo.Kryo;
import com.esotericsoftware.kryo.Serializer;
import com.esotericsoftware.kryo.io.Input;
import com.esotericsoftware.kryo.io.Output;
import dashboard.metrics.MetricsSnapshot;

public class DetailSerializer extends Serializer {

  /**
   * Nothing on the wire marks where a field starts. Adding, removing or reordering a field here
   * without the same change in readDetail makes every later value come from the wrong bytes.
   */
  public void writeDetail(Kryo kryo, Output output, MetricsSnapshot object) {
    output.writeInt(object.getCpuUsage());
    output.writeInt(object.getProcessorCount());
    output.writeLong(object.getMemoryUsed());
    output.writeLong(object.getMemoryMax());
    output.writeLong(object.getDiskFree());
    output.writeLong(object.getDiskTotal());
    output.writeLong(object.getUptime());
    output.writeLong(object.getStartTime());
    // Kryo's writeString stores the length along with the characters, so the strings can sit
    // between numeric fields, and a null string reads back as null.
    output.writeString(object.getVersion());
    output.writeString(object.getHostname());
    output.writeLong(object.getBytesReceived());
    output.writeLong(object.getBytesSent());
    output.writeLong(object.getMessagesReceived());
    output.writeLong(object.getMessagesSent());
    output.writeLong(object.getClientCount());
  }

  public MetricsSnapshot readDetail(Kryo kryo, Input input, Class<MetricsSnapshot> type) {
    // Every value is read into a local before any setter runs, so the stream is consumed in wire
    // order whatever order the setter calls below take.
    final MetricsSnapshot snapshot = new MetricsSnapshot();
    final int cpu = input.readInt();
    final int processors = input.readInt();
    final long memUsed = input.readLong();
    final long memMax = input.readLong();
    final long diskFree = input.readLong();
    final long diskTotal = input.readLong();
    final long uptime = input.readLong();
    final long startTime = input.readLong();
    final String version = input.readString();
    final String hostName = input.readString();
    final long bytesReceived = input.readLong();
    final long bytesSent = input.readLong();
    final long messagesReceived = input.readLong();
    final long messagesSent = input.readLong();
    final long clients = input.readLong();

    snapshot.setCpuUsage(cpu);
    snapshot.setProcessorCount(processors);
    snapshot.setMemoryUsed(memUsed);
    snapshot.setMemoryMax(memMax);
    snapshot.setDiskFree(diskFree);
    snapshot.setDiskTotal(diskTotal);
    snapshot.setUptime(uptime);
    snapshot.setStartTime(startTime);
    snapshot.setVersion(version);
    snapshot.setHostname(hostName);
    snapshot.setBytesReceived(bytesReceived);
    snapshot.setBytesSent(bytesSent);
    snapshot.setMessagesReceived(messagesReceived);
    snapshot.setMessagesSent(messagesSent);
    snapshot.setClientCount(clients);

    return snapshot;
  }

  @Override
  public Object read(Kryo kryo, Input input, Class type) {
    return readDetail(kryo, input, type);
  }

  @Override
  public void write(Kryo kryo, Output output, Object object) {
    writeDetail(kryo, output, (MetricsSnapshot) object);
  }
}
