/*
 * Holds one shared-subscription group's dropped-message counters for the three shared reasons,
 * plus creation and last-update times in epoch millis. Each value is a separate AtomicLong, so
 * each update is thread-safe on its own. After construction, only setLastUpdated changes
 * lastUpdated, so callers must refresh it after recording.
 */
package minetra;

import com.hivemq.extension.sdk.api.annotations.ThreadSafe;

import java.util.concurrent.atomic.AtomicLong;

@ThreadSafe
public class GroupMetrics {

    private final AtomicLong sharedInternalErrorCount = new AtomicLong();
    private final AtomicLong sharedClientQueueFullCount = new AtomicLong();
    private final AtomicLong sharedQos0MemoryExceededCount = new AtomicLong();

    private final AtomicLong startTime = new AtomicLong();
    private final AtomicLong lastUpdated = new AtomicLong();

    public GroupMetrics() {
        lastUpdated.set(System.currentTimeMillis());
        // startTime copies lastUpdated, so both begin at the same instant.
        startTime.set(lastUpdated.get());
    }

    public long getSharedInternalErrorCount() {
        return sharedInternalErrorCount.get();
    }

    public long getSharedClientQueueFullCount() {
        return sharedClientQueueFullCount.get();
    }

    public long getSharedQos0MemoryExceededCount() {
        return sharedQos0MemoryExceededCount.get();
    }

    public long getStartTime() {
        return startTime.get();
    }

    public long getLastUpdated() {
        return lastUpdated.get();
    }

    public void incrementSharedInternalErrorCount() {
        this.sharedInternalErrorCount.incrementAndGet();
    }

    public void incrementSharedClientQueueFullCount() {
        this.sharedClientQueueFullCount.incrementAndGet();
    }

    public void incrementSharedQos0MemoryExceededCount() {
        this.sharedQos0MemoryExceededCount.incrementAndGet();
    }

    public void setSharedInternalErrorCount(final long value) {
        sharedInternalErrorCount.set(value);
    }

    public void setSharedClientQueueFullCount(final long value) {
        sharedClientQueueFullCount.set(value);
    }

    public void setSharedQos0MemoryExceededCount(final long value) {
        sharedQos0MemoryExceededCount.set(value);
    }

    /**
     * LocalBrabeVexMetrics.CleanupTask decides eviction from this value. A group whose time is not
     * refreshed is removed once it has been idle longer than the retention period.
     */
    public void setLastUpdated(final long value) {
        lastUpdated.set(value);
    }

    public void setStartTime(final long value) {
        startTime.set(value);
    }

}
