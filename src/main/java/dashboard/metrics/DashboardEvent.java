/*
 * Represents one dashboard alert with a mutable timestamp and a fixed message, level and type.
 * Equality and hash code use only message, level and type, so the same alert raised at two times
 * compares equal. The ordering also uses the timestamp: most severe first, then newest first.
 */
package dashboard.metrics;

import com.google.common.base.Preconditions;
import com.hivemq.extension.sdk.api.annotations.NotNull;

import java.util.Objects;

public class DashboardEvent implements Comparable {
   private long timestamp;
   @NotNull
   private final String message;
   @NotNull
   private final EventLevel level;
   @NotNull
   private final EventType type;

   /**
    * Preconditions.checkNotNull throws NullPointerException with the given message for any null
    * argument, before any field is assigned.
    */
   public DashboardEvent(long timestamp, @NotNull String message, @NotNull EventLevel level, @NotNull EventType type) {
      Preconditions.checkNotNull(message, "Message string must not be null");
      Preconditions.checkNotNull(level, "Message level must not be null");
      Preconditions.checkNotNull(type, "Message type must not be null");
      this.timestamp = timestamp;
      this.message = message;
      this.level = level;
      this.type = type;
   }

   public long getTimestamp() {
      return this.timestamp;
   }

   @NotNull
   public String getMessage() {
      return this.message;
   }

   @NotNull
   public EventLevel getLevel() {
      return this.level;
   }

   @NotNull
   public EventType getType() {
      return this.type;
   }

   /**
    * Sorts in descending order because other is compared against this. An ERROR (severity 2) event
    * compared with an INFO (0) one gives Integer.compare(0, 2) = -1, so it comes first; equal
    * levels fall back to the later timestamp first.
    */
   public int compareWith(@NotNull DashboardEvent other) {
      int levelComp = Integer.compare(other.getLevel().getSeverity(), this.level.getSeverity());
      return levelComp != 0 ? levelComp : Long.compare(other.getTimestamp(), this.timestamp);
   }

   @Override
   public boolean equals(Object o) {
      if (this == o) {
         return true;
      } else if (o != null && this.getClass() == o.getClass()) {
         DashboardEvent that = (DashboardEvent)o;
         if (!Objects.equals(this.message, that.message)) {
            return false;
         } else if (this.level != that.level) {
            return false;
         } else {
            return this.type == that.type;
         }
      } else {
         return false;
      }
   }

   @Override
   public int hashCode() {
      return Objects.hash(new Object[]{this.message, this.level, this.type});
   }

   public void setTimestamp(long timestamp) {
      this.timestamp = timestamp;
   }

/**
 * Comparable is used raw here, so the argument is cast, and comparing with anything but a
 * DashboardEvent throws ClassCastException.
 */
@Override
public int compareTo(@NotNull Object o) {
	return this.compareWith((DashboardEvent)o);
}
}
