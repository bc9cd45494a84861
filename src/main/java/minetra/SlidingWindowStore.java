/*
 * Keeps six time-ordered histories of sampled counter totals, one per client drop reason, each
 * mapping a sample timestamp to a value. A record method first checks whether the history is at
 * capacity. If so, and its oldest sample is at least maxSize times windowInterval older than the
 * new one, it removes that oldest sample, then stores the new sample. The record methods share
 * this object's lock, so their check, remove and put steps do not interleave. The getters return
 * the live maps for readers.
 */
package minetra;

import com.hivemq.bootstrap.ioc.lazysingleton.LazySingleton;
import com.hivemq.extension.sdk.api.annotations.NotNull;
import com.hivemq.extension.sdk.api.annotations.Nullable;
import com.hivemq.extension.sdk.api.annotations.ThreadSafe;

import java.util.concurrent.ConcurrentSkipListMap;
import java.util.concurrent.atomic.AtomicReference;

@LazySingleton
@ThreadSafe
public class SlidingWindowStore {

    @NotNull
    private final ConcurrentSkipListMap<Long, Long> internalErrorHistory;

    @NotNull
    private final ConcurrentSkipListMap<Long, Long> clientQueueFullHistory;

    @NotNull
    private final ConcurrentSkipListMap<Long, Long> extensionPreventedHistory;

    @NotNull
    private final ConcurrentSkipListMap<Long, Long> qos0MemoryHistory;

    @NotNull
    private final ConcurrentSkipListMap<Long, Long> qos0ChannelHistory;

    @NotNull
    private final ConcurrentSkipListMap<Long, Long> maxPacketSizeHistory;

    /**
     * Id of the node whose samples these are, null until setCurrentId is called.
     */
    private final AtomicReference<String> currentId = new AtomicReference<>();

    /**
     * Capacity per history and the spacing between samples in millis; their product is the time
     * span tested in shouldEvict.
     */
    private final int maxSize;
    private final int windowInterval;

    public SlidingWindowStore(final int maxSize, final int windowInterval) {
        this.maxSize = maxSize;
        this.windowInterval = windowInterval;

        this.internalErrorHistory = new ConcurrentSkipListMap<>();
        this.clientQueueFullHistory = new ConcurrentSkipListMap<>();
        this.extensionPreventedHistory = new ConcurrentSkipListMap<>();
        this.qos0MemoryHistory = new ConcurrentSkipListMap<>();
        this.qos0ChannelHistory = new ConcurrentSkipListMap<>();
        this.maxPacketSizeHistory = new ConcurrentSkipListMap<>();
    }

    /**
     * The getters return the stored maps themselves, so readers see new samples as they arrive.
     */
    @NotNull
    public ConcurrentSkipListMap<Long, Long> getInternalErrorHistory() {
        return this.internalErrorHistory;
    }

    @NotNull
    public ConcurrentSkipListMap<Long, Long> getClientQueueFullHistory() {
        return this.clientQueueFullHistory;
    }

    @NotNull
    public ConcurrentSkipListMap<Long, Long> getExtensionPreventedHistory() {
        return this.extensionPreventedHistory;
    }

    @NotNull
    public ConcurrentSkipListMap<Long, Long> getQos0MemoryHistory() {
        return this.qos0MemoryHistory;
    }

    @NotNull
    public ConcurrentSkipListMap<Long, Long> getQos0ChannelHistory() {
        return this.qos0ChannelHistory;
    }

    @NotNull
    public ConcurrentSkipListMap<Long, Long> getMaxPacketSizeHistory() {
        return this.maxPacketSizeHistory;
    }

    @Nullable
    public String getCurrentId() {
        return currentId.get();
    }

    public void setCurrentId(final @NotNull String id) {
        this.currentId.set(id);
    }

    public int getMaxSize() {
        return this.maxSize;
    }

    public int getWindowInterval() {
        return this.windowInterval;
    }

    public synchronized void recordInternalError(final long timestamp,
                                                 final long count) {
        // At most one sample is removed per call. put replaces the value when the timestamp is
        // already present, so a repeated timestamp does not grow the map.
        if (this.shouldEvict(timestamp, this.internalErrorHistory)) {
            this.internalErrorHistory.remove(this.internalErrorHistory.firstKey());
        }
        // For example, with maxSize 3, interval 1000 and keys 0, 1000 and 2000, recording 3000
        // evicts key 0 (3000 − 0 ≥ 3000), and the map again holds three samples.
        this.internalErrorHistory.put(timestamp, count);
    }

    public synchronized void recordClientQueueFull(final long timestamp,
                                                   final long count) {
        if (this.shouldEvict(timestamp, this.clientQueueFullHistory)) {
            this.clientQueueFullHistory.remove(this.clientQueueFullHistory.firstKey());
        }
        this.clientQueueFullHistory.put(timestamp, count);
    }

    public synchronized void recordExtensionPrevented(final long timestamp,
                                                      final long count) {
        if (this.shouldEvict(timestamp, this.extensionPreventedHistory)) {
            this.extensionPreventedHistory.remove(this.extensionPreventedHistory.firstKey());
        }
        this.extensionPreventedHistory.put(timestamp, count);
    }

    public synchronized void recordQos0Memory(final long timestamp,
                                              final long count) {
        if (this.shouldEvict(timestamp, this.qos0MemoryHistory)) {
            this.qos0MemoryHistory.remove(this.qos0MemoryHistory.firstKey());
        }
        this.qos0MemoryHistory.put(timestamp, count);
    }

    public synchronized void recordQos0Channel(final long timestamp,
                                               final long count) {
        if (this.shouldEvict(timestamp, this.qos0ChannelHistory)) {
            this.qos0ChannelHistory.remove(this.qos0ChannelHistory.firstKey());
        }
        this.qos0ChannelHistory.put(timestamp, count);
    }

    public synchronized void recordMaxPacketSize(final long timestamp,
                                                 final long count) {
        if (this.shouldEvict(timestamp, this.maxPacketSizeHistory)) {
            this.maxPacketSizeHistory.remove(this.maxPacketSizeHistory.firstKey());
        }
        this.maxPacketSizeHistory.put(timestamp, count);
    }

    // The oldest sample is dropped only once the map is full and the window span has passed.
    private boolean shouldEvict(final long now,
                                final ConcurrentSkipListMap map)  {
        // maxSize must be positive. Otherwise an empty map counts as full, and firstKey throws
        // NoSuchElementException.
        boolean isFull = map.size() >= this.maxSize;
        if (!isFull) {
            return false;
        }

        Long firstKey = (Long) map.firstKey();
        long elapsed = now - firstKey;
        // For example, with maxSize 60 and an interval of 5000, the oldest sample must be at least
        // 300000 ms older than the new one before it is dropped.
        return elapsed >= this.maxSize * this.windowInterval;
    }

}
