/*
 * Keeps the recent time series plotted on the dashboard, plus the node id and the current
 * snapshot. Each series is a ConcurrentSkipListMap from bucket timestamp to value, so readers can
 * iterate in time order without locking while the synchronized record methods add points. Each
 * record method first drops at most the single oldest point, when shouldEvict allows it, then puts
 * the new one. The put replaces any value already stored at that timestamp.
 */
package dashboard.metrics;

import com.hivemq.bootstrap.ioc.lazysingleton.LazySingleton;
import com.hivemq.extension.sdk.api.annotations.ThreadSafe;

import java.util.concurrent.ConcurrentSkipListMap;
import java.util.concurrent.atomic.AtomicReference;

@LazySingleton
@ThreadSafe
public class MetricsHistory {
	/**
	 * Each series getter returns the live map rather than a copy, so readers see later writes and
	 * can also change the map.
	 */
	private final ConcurrentSkipListMap<Long, Long> connections;
	private final ConcurrentSkipListMap<Long, CounterSample> incomingMessages;
	private final ConcurrentSkipListMap<Long, CounterSample> outgoingMessages;
	private final ConcurrentSkipListMap<Long, Long> subscriptions;
	private final ConcurrentSkipListMap<Long, Long> retainedMessages;
	private final ConcurrentSkipListMap<Long, Long> queuedMessages;
	private final ConcurrentSkipListMap<Long, Long> nodeCounts;
	/**
	 * nodeId stays null until setNodeId is called. snapshot is filled in by the constructor, and
	 * setSnapshot swaps in a whole new object, which later getSnapshot() callers then write to.
	 */
	private final AtomicReference<String> nodeId = new AtomicReference();
	private final AtomicReference<MetricsSnapshot> snapshot = new AtomicReference();
	/**
	 * Together with interval, sets the eviction window of maxPoints * interval, in the same units
	 * as the timestamp keys.
	 */
	private final int maxPoints;
	private final int interval;
	private final int windowFactor;

	public MetricsHistory(int maxPoints, int interval, int windowFactor) {
		this.maxPoints = maxPoints;
		this.windowFactor = windowFactor;
		this.interval = interval;
		this.connections = new ConcurrentSkipListMap();
		this.incomingMessages = new ConcurrentSkipListMap();
		this.outgoingMessages = new ConcurrentSkipListMap();
		this.subscriptions = new ConcurrentSkipListMap();
		this.retainedMessages = new ConcurrentSkipListMap();
		this.queuedMessages = new ConcurrentSkipListMap();
		this.nodeCounts = new ConcurrentSkipListMap();
		this.snapshot.set(new MetricsSnapshot());
	}

	public ConcurrentSkipListMap<Long, Long> getConnections() {
		return this.connections;
	}

	public ConcurrentSkipListMap<Long, CounterSample> getIncomingMessages() {
		return this.incomingMessages;
	}

	public ConcurrentSkipListMap<Long, CounterSample> getOutgoingMessages() {
		return this.outgoingMessages;
	}

	public ConcurrentSkipListMap<Long, Long> getSubscriptions() {
		return this.subscriptions;
	}

	public ConcurrentSkipListMap<Long, Long> getRetainedMessages() {
		return this.retainedMessages;
	}

	public ConcurrentSkipListMap<Long, Long> getQueuedMessages() {
		return this.queuedMessages;
	}

	public ConcurrentSkipListMap<Long, Long> getNodeCounts() {
		return this.nodeCounts;
	}

	public String getNodeId() {
		return (String)this.nodeId.get();
	}

	public void setNodeId(String nodeId) {
		this.nodeId.set(nodeId);
	}

	public MetricsSnapshot getSnapshot() {
		return (MetricsSnapshot)this.snapshot.get();
	}

	public void setSnapshot(MetricsSnapshot snapshot) {
		this.snapshot.set(snapshot);
	}

	public int getMaxPoints() {
		return this.maxPoints;
	}

	public int getInterval() {
		return this.interval;
	}

	public int getWindowFactor() {
		return this.windowFactor;
	}

	/**
	 * synchronized makes the size check, removal and put one step against other record calls on
	 * this history, so two writers cannot both see a full map and each remove a point.
	 */
	public synchronized void recordConnections(long timestamp, long connectionCount) {
		if (this.shouldEvict(timestamp, this.connections)) {
			this.connections.remove(this.connections.firstKey());
		}

		// An existing entry for the same bucket is replaced, so a repeated timestamp does not grow
		// the map.
		this.connections.put(timestamp, connectionCount);
	}

	public synchronized void recordIncomingMessages(long timestamp, CounterSample incomingMessageCount) {
		if (this.shouldEvict(timestamp, this.incomingMessages)) {
			this.incomingMessages.remove(this.incomingMessages.firstKey());
		}

		this.incomingMessages.put(timestamp, incomingMessageCount);
	}

	public synchronized void recordOutgoingMessages(long timestamp, CounterSample outgoingMessageCount) {
		if (this.shouldEvict(timestamp, this.outgoingMessages)) {
			this.outgoingMessages.remove(this.outgoingMessages.firstKey());
		}

		this.outgoingMessages.put(timestamp, outgoingMessageCount);
	}

	public synchronized void recordSubscriptions(long timestamp, long subscriptionCount) {
		if (this.shouldEvict(timestamp, this.subscriptions)) {
			this.subscriptions.remove(this.subscriptions.firstKey());
		}

		this.subscriptions.put(timestamp, subscriptionCount);
	}

	public synchronized void recordRetainedMessages(long timestamp, long telmeLinCount) {
		if (this.shouldEvict(timestamp, this.retainedMessages)) {
			this.retainedMessages.remove(this.retainedMessages.firstKey());
		}

		this.retainedMessages.put(timestamp, telmeLinCount);
	}

	public synchronized void recordQueuedMessages(long timestamp, long queuedMessageCount) {
		if (this.shouldEvict(timestamp, this.queuedMessages)) {
			this.queuedMessages.remove(this.queuedMessages.firstKey());
		}

		this.queuedMessages.put(timestamp, queuedMessageCount);
	}

	public synchronized void recordNodeCount(long timestamp, long nodeCount) {
		if (this.shouldEvict(timestamp, this.nodeCounts)) {
			this.nodeCounts.remove(this.nodeCounts.firstKey());
		}

		this.nodeCounts.put(timestamp, nodeCount);
	}

	// The oldest entry is dropped once the map is full and the new timestamp lies a whole plot window past it
	private boolean shouldEvict(long timestamp, ConcurrentSkipListMap sortedMap) {
		// Nothing is evicted while the map holds fewer than maxPoints entries. Once full, each
		// record call whose timestamp falls inside the window still adds a point, so the map can
		// grow past maxPoints. With maxPoints of 0 or less, an empty map already counts as full,
		// and firstKey() then throws NoSuchElementException.
		boolean queueFull = sortedMap.size() >= this.maxPoints;
		if (!queueFull) {
			return false;
		} else {
			long timeSpan = (Long)sortedMap.firstKey();
			// Example: with maxPoints 60 and interval 1000 the window is 60000. If the oldest key
			// is 1000000, a point at 1060000 evicts it, but one at 1059000 does not.
			return timestamp - timeSpan >= this.maxPoints * this.interval;
		}
	}
}
