package bucket;

import com.codahale.metrics.Gauge;
import com.codahale.metrics.MetricRegistry;
import com.google.common.collect.ImmutableSet;
import com.hivemq.extension.sdk.api.annotations.NotNull;
import com.hivemq.extension.sdk.api.annotations.Nullable;

import net.openhft.hashing.LongHashFunction;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.NavigableMap;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

/**
 * Consistent hashing of keys (client ids, topics, request names) onto the nodes of the cluster.
 * Each node stands on the ring at {@link #VIRTUAL_NODES} points; a key belongs to the first node
 * at or after its own hash, its replicas are the next distinct nodes around the ring.
 */
public class BucketRegistry {

    public static final int VIRTUAL_NODES = 64;

    private final @NotNull String name;
    private final @NotNull LongHashFunction hashFunction;
    private final @NotNull NavigableMap<Long, String> ring = new TreeMap<>();
    private final @NotNull Set<String> nodes = new LinkedHashSet<>();
    private final @NotNull ReadWriteLock lock = new ReentrantReadWriteLock();

    public BucketRegistry(final @NotNull String name,
                          final @NotNull LongHashFunction hashFunction,
                          final @Nullable MetricRegistry metrics) {
        this.name = name;
        this.hashFunction = hashFunction;
        if (metrics != null) {
            final String metricName = MetricRegistry.name("cluster", "buckets", name.replace(' ', '-'), "nodes");
            if (!metrics.getGauges().containsKey(metricName)) {
                metrics.register(metricName, (Gauge<Integer>) this::size);
            }
        }
    }

    public @NotNull String getName() {
        return name;
    }

    private long hash(final @NotNull String key) {
        return hashFunction.hashBytes(key.getBytes(StandardCharsets.UTF_8));
    }

    public void addNode(final @NotNull String node) {
        lock.writeLock().lock();
        try {
            if (nodes.add(node)) {
                for (int i = 0; i < VIRTUAL_NODES; i++) {
                    ring.put(hash(node + "#" + i), node);
                }
            }
        } finally {
            lock.writeLock().unlock();
        }
    }

    public void removeNode(final @NotNull String node) {
        lock.writeLock().lock();
        try {
            if (nodes.remove(node)) {
                ring.values().removeIf(node::equals);
            }
        } finally {
            lock.writeLock().unlock();
        }
    }

    public void add(final @NotNull String node) {
        addNode(node);
    }

    public void registerNode(final @NotNull String node) {
        addNode(node);
    }

    public void remove(final @NotNull String node) {
        removeNode(node);
    }

    public boolean contains(final @NotNull String node) {
        lock.readLock().lock();
        try {
            return nodes.contains(node);
        } finally {
            lock.readLock().unlock();
        }
    }

    public int size() {
        lock.readLock().lock();
        try {
            return nodes.size();
        } finally {
            lock.readLock().unlock();
        }
    }

    public @NotNull Set<String> getNodes() {
        lock.readLock().lock();
        try {
            return ImmutableSet.copyOf(nodes);
        } finally {
            lock.readLock().unlock();
        }
    }

    public @NotNull Set<String> getNodeIds() {
        return getNodes();
    }

    public @NotNull Set<String> getAll() {
        return getNodes();
    }

    /**
     * The receiver count above which sending one batched request per node beats sending to each
     * receiver: the number of nodes on the ring.
     */
    public int getThreshold() {
        return size();
    }

    /** Every registered node mapped to a new, empty, mutable set, for grouping keys by node. */
    public @NotNull Map<String, Set<String>> getNodeMap() {
        final Map<String, Set<String>> nodeMap = new HashMap<>();
        for (final String node : getNodes()) {
            nodeMap.put(node, new HashSet<>());
        }
        return nodeMap;
    }

    /**
     * The owner of the key and, up to count more, the next distinct nodes around the ring. With
     * replicasOnly the owner is left out.
     */
    public @NotNull List<String> nodesFor(final @NotNull String key, final int count, final boolean replicasOnly) {
        lock.readLock().lock();
        try {
            final List<String> result = new ArrayList<>();
            if (ring.isEmpty()) {
                return result;
            }
            final long hash = hash(key);
            final Set<String> seen = new LinkedHashSet<>();
            final Iterator<Map.Entry<Long, String>> tail = ring.tailMap(hash, true).entrySet().iterator();
            final Iterator<Map.Entry<Long, String>> head = ring.headMap(hash, false).entrySet().iterator();
            while ((tail.hasNext() || head.hasNext()) && seen.size() < count + 1) {
                seen.add(tail.hasNext() ? tail.next().getValue() : head.next().getValue());
            }
            result.addAll(seen);
            if (replicasOnly) {
                result.remove(0);
            }
            return result;
        } finally {
            lock.readLock().unlock();
        }
    }

    /**
     * The owner of the key, or with replica its first replica; null if there is none.
     */
    public @Nullable String nodeFor(final @NotNull String key, final boolean replica) {
        final List<String> candidates = nodesFor(key, replica ? 1 : 0, replica);
        return candidates.isEmpty() ? null : candidates.get(0);
    }

    public @Nullable String lookupNode(final @NotNull String key, final boolean replica) {
        return nodeFor(key, replica);
    }

    public @Nullable String resolveOwner(final @NotNull String key, final boolean replica) {
        return nodeFor(key, replica);
    }

    /**
     * The node responsible for the key; null while no node is registered.
     */
    public @Nullable String getResponsibleNode(final @NotNull String key) {
        return nodeFor(key, false);
    }

    public @Nullable String resolveNode(final @NotNull String key) {
        return getResponsibleNode(key);
    }

    public @Nullable String getBucket(final @NotNull String key) {
        return getResponsibleNode(key);
    }

    public @Nullable String bucketFor(final @NotNull String key) {
        return getResponsibleNode(key);
    }

    public @Nullable String locate(final @NotNull String key) {
        return getResponsibleNode(key);
    }

    public @Nullable String getOwner(final @NotNull String key) {
        return getResponsibleNode(key);
    }

    public @Nullable String ownerOf(final @NotNull String key) {
        return getResponsibleNode(key);
    }

    public @Nullable String bucketKey(final @NotNull String key) {
        return getResponsibleNode(key);
    }

    public @NotNull Collection<String> replicasOf(final @NotNull String key, final int count) {
        return nodesFor(key, count, true);
    }

    @Override
    public @NotNull String toString() {
        return "BucketRegistry{" + name + ", nodes=" + getNodes() + "}";
    }
}
