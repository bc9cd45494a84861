/*
 * Holds one client's dropped-message counters, one per client reason category, plus creation and
 * last-update times in epoch millis. Each value is its own AtomicLong, so single reads and
 * increments are thread-safe. A run of getter calls is still not one consistent snapshot. No
 * increment or other setter touches lastUpdated, so callers refresh it themselves through
 * setLastUpdated.
 */
package minetra;

import com.hivemq.extension.sdk.api.annotations.ThreadSafe;

import java.util.concurrent.atomic.AtomicLong;

@ThreadSafe
public class ClientMetrics {

    private final AtomicLong internalErrorCount = new AtomicLong();
    private final AtomicLong clientQueueFullCount = new AtomicLong();
    /**
     * LocalBrabeVexMetrics counts both inbound and outbound extension-prevented drops here.
     */
    private final AtomicLong extensionPreventedCount = new AtomicLong();
    private final AtomicLong qos0MemoryExceededCount = new AtomicLong();
    private final AtomicLong qos0ChannelNotWritableCount = new AtomicLong();
    private final AtomicLong maxPacketSizeExceededCount = new AtomicLong();

    /**
     * The constructor sets both times to the same instant, so a fresh object starts with zero age.
     */
    private final AtomicLong startTime = new AtomicLong();
    private final AtomicLong lastUpdated = new AtomicLong();

    public ClientMetrics() {
        lastUpdated.set(System.currentTimeMillis());
        // Reading lastUpdated back makes startTime equal to it exactly, instead of taking a second
        // clock reading.
        startTime.set(lastUpdated.get());
    }

    public long getInternalErrorCount() {
        return internalErrorCount.get();
    }

    public long getClientQueueFullCount() {
        return clientQueueFullCount.get();
    }

    public long getExtensionPreventedCount() {
        return extensionPreventedCount.get();
    }

    public long getQos0MemoryExceededCount() {
        return qos0MemoryExceededCount.get();
    }

    public long getQos0ChannelNotWritableCount() {
        return qos0ChannelNotWritableCount.get();
    }

    public long getMaxPacketSizeExceededCount() {
        return maxPacketSizeExceededCount.get();
    }

    public long getStartTime() {
        return startTime.get();
    }

    public long getLastUpdated() {
        return lastUpdated.get();
    }

    public void incrementInternalErrorCount() {
        this.internalErrorCount.incrementAndGet();
    }

    public void incrementClientQueueFullCount() {
        this.clientQueueFullCount.incrementAndGet();
    }

    public void incrementExtensionPreventedCount() {
        this.extensionPreventedCount.incrementAndGet();
    }

    public void incrementQos0MemoryExceededCount() {
        this.qos0MemoryExceededCount.incrementAndGet();
    }

    public void incrementQos0ChannelNotWrittenCount() {
        this.qos0ChannelNotWritableCount.incrementAndGet();
    }

    public void incrementMaxPacketSizeExceededCount() {
        this.maxPacketSizeExceededCount.incrementAndGet();
    }

    /**
     * Setters overwrite a counter outright rather than adding to it, and they leave lastUpdated
     * unchanged.
     */
    public void setInternalErrorCount(final long value) {
        internalErrorCount.set(value);
    }

    public void setClientQueueFullCount(final long value) {
        clientQueueFullCount.set(value);
    }

    public void setExtensionPreventedCount(final long value) {
        extensionPreventedCount.set(value);
    }

    public void setQos0MemoryExceededCount(final long value) {
        qos0MemoryExceededCount.set(value);
    }

    public void setQos0ChannelNotWritableCount(final long value) {
        qos0ChannelNotWritableCount.set(value);
    }

    public void setMaxPacketSizeExceededCount(final long value) {
        maxPacketSizeExceededCount.set(value);
    }

    /**
     * CleanupTask in LocalBrabeVexMetrics compares this value against its retention period to
     * decide whether to remove the entry.
     */
    public void setLastUpdated(final long value) {
        lastUpdated.set(value);
    }

    public void setStartTime(final long value) {
        startTime.set(value);
    }

}
