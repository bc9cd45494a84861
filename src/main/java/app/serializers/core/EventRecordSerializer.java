/*
 * Kryo serializer for a DashboardEvent. It writes the level as a severity number, then the
 * message, the timestamp and the type as the enum constant's name, and reads them back in that
 * order into a new event.
 */
package app.serializers.core;

import com.esotericsoftware.kryo.Kryo;
import com.esotericsoftware.kryo.Serializer;
import com.esotericsoftware.kryo.io.Input;
import com.esotericsoftware.kryo.io.Output;
import dashboard.metrics.DashboardEvent;
import dashboard.metrics.EventLevel;
import dashboard.metrics.EventType;

public class EventRecordSerializer extends Serializer {

  public void writeEventRecord(Kryo kryo, Output output, DashboardEvent object) {
    output.writeInt(object.getLevel().getSeverity());
    output.writeString(object.getMessage());
    output.writeLong(object.getTimestamp());
    output.writeString(object.getType().name());
  }

  public DashboardEvent readEventRecord(Kryo kryo, Input input, Class<DashboardEvent> type) {

    // EventLevel.fromSeverity maps the number back to a level, so each level's severity number
    // must stay the same for both writer and reader.
    final EventLevel level = EventLevel.fromSeverity(input.readInt());
    final String message = input.readString();
    final long timestamp = input.readLong();
    // Enum.valueOf throws IllegalArgumentException for a name with no matching constant, so
    // renaming an EventType constant makes records written earlier unreadable.
    final EventType eventType = EventType.valueOf(input.readString());

    return new DashboardEvent(timestamp,
            message,
            level,
            eventType);
  }

  @Override
  public Object read(Kryo kryo, Input input, Class type) {
    return readEventRecord(kryo, input, type);
  }

  @Override
  public void write(Kryo kryo, Output output, Object object) {
    writeEventRecord(kryo, output, (DashboardEvent) object);
  }
}
