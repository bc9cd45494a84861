/*
 * Holds the latest single values shown on the dashboard, as opposed to the series in
 * MetricsHistory. Each field is its own atomic, so any single getter or setter is thread-safe
 * without locks. Nothing ties the fields together, though: a reader may see a used-memory value
 * from one collection round and a maximum from another. Numeric fields read 0 until first set.
 */
package dashboard.metrics;

import com.hivemq.bootstrap.ioc.lazysingleton.LazySingleton;
import com.hivemq.extension.sdk.api.annotations.ThreadSafe;

import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;

@LazySingleton
@ThreadSafe
public class MetricsSnapshot {
   /**
    * Stored as an int; the collector narrows its long sample with Math.toIntExact before calling
    * setCpuUsage.
    */
   private final AtomicInteger cpuUsage = new AtomicInteger();
   private final AtomicInteger processorCount = new AtomicInteger();
   /**
    * memoryUsed and memoryMax are set separately by the memory callback, and memoryMax is also set
    * once at startup.
    */
   private final AtomicLong memoryUsed = new AtomicLong();
   private final AtomicLong memoryMax = new AtomicLong();
   /**
    * The disk callback writes diskFree and diskTotal one after the other, so a reader can see one
    * updated without the other.
    */
   private final AtomicLong diskFree = new AtomicLong();
   private final AtomicLong diskTotal = new AtomicLong();
   /**
    * uptime and startTime are filled from the values of the incoming and outgoing message samples
    * respectively.
    */
   private final AtomicLong uptime = new AtomicLong();
   private final AtomicLong startTime = new AtomicLong();
   /**
    * version and hostname are written at startup by populateStaticInfo.
    */
   private final AtomicReference<String> version = new AtomicReference<>("");
   private final AtomicReference<String> hostname = new AtomicReference<>("");
   /**
    * Set at startup from the connection limit.
    */
   private final AtomicLong clientCount = new AtomicLong();
   /**
    * These four are set together from one GaugeStats result, or all reset to 0 when that result is
    * null.
    */
   private final AtomicLong bytesReceived = new AtomicLong();
   private final AtomicLong bytesSent = new AtomicLong();
   private final AtomicLong messagesReceived = new AtomicLong();
   private final AtomicLong messagesSent = new AtomicLong();

   public int getCpuUsage() {
      return this.cpuUsage.get();
   }

   public void setCpuUsage(int cpuUsage) {
      this.cpuUsage.set(cpuUsage);
   }

   public int getProcessorCount() {
      return this.processorCount.get();
   }

   public void setProcessorCount(int processorCount) {
      this.processorCount.set(processorCount);
   }

   public long getMemoryUsed() {
      return this.memoryUsed.get();
   }

   public void setMemoryUsed(long memoryUsed) {
      this.memoryUsed.set(memoryUsed);
   }

   public long getMemoryMax() {
      return this.memoryMax.get();
   }

   public void setMemoryMax(long memoryMax) {
      this.memoryMax.set(memoryMax);
   }

   public long getDiskFree() {
      return this.diskFree.get();
   }

   public void setDiskFree(long diskFree) {
      this.diskFree.set(diskFree);
   }

   public long getDiskTotal() {
      return this.diskTotal.get();
   }

   public void setDiskTotal(long diskTotal) {
      this.diskTotal.set(diskTotal);
   }

   public long getUptime() {
      return this.uptime.get();
   }

   public void setUptime(long uptime) {
      this.uptime.set(uptime);
   }

   public long getStartTime() {
      return this.startTime.get();
   }

   public void setStartTime(long startTime) {
      this.startTime.set(startTime);
   }

   public String getVersion() {
      return (String)this.version.get();
   }

   public void setVersion(String version) {
      this.version.set(version);
   }

   public String getHostname() {
      return (String)this.hostname.get();
   }

   public void setHostname(String hostname) {
      this.hostname.set(hostname);
   }

   public long getClientCount() {
      return this.clientCount.get();
   }

   public void setClientCount(long clientCount) {
      this.clientCount.set(clientCount);
   }

   public long getBytesReceived() {
      return this.bytesReceived.get();
   }

   public void setBytesReceived(long bytesReceived) {
      this.bytesReceived.set(bytesReceived);
   }

   public long getBytesSent() {
      return this.bytesSent.get();
   }

   public void setBytesSent(long bytesSent) {
      this.bytesSent.set(bytesSent);
   }

   public long getMessagesReceived() {
      return this.messagesReceived.get();
   }

   public void setMessagesReceived(long messagesReceived) {
      this.messagesReceived.set(messagesReceived);
   }

   public long getMessagesSent() {
      return this.messagesSent.get();
   }

   public void setMessagesSent(long messagesSent) {
      this.messagesSent.set(messagesSent);
   }
}
