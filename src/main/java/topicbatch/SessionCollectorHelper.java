/*
 * Groups subscriptions in three levels as they are added: bucket, then segment key, then client
 * id. For a target node, collect later turns them into NamedMaps. add derives the key and bucket
 * and updates the two counters. collect walks the buckets in ascending order (TreeMap), keeps
 * segments whose key the filter matches, and splits each segment's clients into chunks. The maps
 * are plain HashMap and TreeMap, so add and collect must not run at the same time on different
 * threads.
 */
package topicbatch;

import app.clientsession.SubscriptionTarget;
import app.replication.providers.TopicUtils;

import com.codahale.metrics.Counter;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;
import com.hivemq.extension.sdk.api.annotations.NotNull;

import matcher.StringMatcher;
import routing.ShardRouter;
import tree.NamedMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

/**
 * Collects the subscriptions of clients per topic tree segment: the segment key is the first
 * distribution-level levels of the topic filter, and segments are kept per bucket of that key.
 * entryCounter counts the collected subscriptions and bucketCounter the buckets that got one.
 * A segment holds at most segmentSize clients per NamedMap; larger ones are sent as several maps
 * under the same key.
 */
public class SessionCollectorHelper implements SubscriptionBatch {

    private static final Logger log = LoggerFactory.getLogger(SessionCollectorHelper.class);

    private final int batchSize;
    private final int segmentSize;
    private final @NotNull Counter entryCounter;
    private final @NotNull Counter bucketCounter;
    private final int distributionLevel;
    private final int bucketCount;

    /** bucket -> segment key -> client id -> subscriptions */
    private final @NotNull Map<Integer, Map<String, Map<String, Set<SubscriptionTarget>>>> buckets = new TreeMap<>();

    public SessionCollectorHelper(final int batchSize,
                                  final int segmentSize,
                                  final @NotNull Counter entryCounter,
                                  final @NotNull Counter bucketCounter,
                                  final int distributionLevel,
                                  final int bucketCount) {
        this.batchSize = batchSize;
        this.segmentSize = segmentSize;
        this.entryCounter = entryCounter;
        this.bucketCounter = bucketCounter;
        this.distributionLevel = distributionLevel;
        this.bucketCount = bucketCount;
    }

    /** Adds one subscription of the client under the segment of its topic filter. */
    public void add(final @NotNull String clientId, final @NotNull SubscriptionTarget target) {
        // The bucket is computed from the key alone, so subscriptions whose filters yield the same
        // key always share both a segment and a bucket.
        final String key = TopicUtils.firstSegments(target.getSubscription().getTopicFilter(), distributionLevel);
        final int bucket = ShardRouter.getBucket(key, bucketCount);
        // bucketCounter is incremented only inside the mapping function. That function runs only
        // when the bucket has no map yet, so the counter counts distinct buckets rather than adds.
        final Map<String, Map<String, Set<SubscriptionTarget>>> segments = buckets.computeIfAbsent(bucket, b -> {
            bucketCounter.inc();
            return new HashMap<>();
        });
        // Set.add returns false when the client already holds an equal target, so a duplicate is
        // stored once and does not increment entryCounter.
        if (segments.computeIfAbsent(key, k -> new HashMap<>())
                .computeIfAbsent(clientId, c -> new HashSet<>())
                .add(target)) {
            entryCounter.inc();
        }
    }

    @Override
    public @NotNull ImmutableSet<NamedMap> collect(final @NotNull StringMatcher filter, final @NotNull String node) {
        final ImmutableSet.Builder<NamedMap> result = ImmutableSet.builder();
        // Counts subscriptions, not clients, across all returned maps; it feeds only the trace
        // message.
        int entries = 0;
        // The filter is tested per segment key, so a segment is sent whole or not at all; the node
        // argument does not affect selection.
        for (final Map<String, Map<String, Set<SubscriptionTarget>>> segments : buckets.values()) {
            for (final Map.Entry<String, Map<String, Set<SubscriptionTarget>>> segment : segments.entrySet()) {
                if (!filter.match(segment.getKey())) {
                    continue;
                }
                // Not final, because a fresh builder replaces it after each full chunk.
                ImmutableMap.Builder<String, ImmutableSet<SubscriptionTarget>> clients = ImmutableMap.builder();
                int clientCount = 0;
                for (final Map.Entry<String, Set<SubscriptionTarget>> client : segment.getValue().entrySet()) {
                    // Each client's set is copied, so the returned maps do not change when later
                    // adds grow the live sets.
                    clients.put(client.getKey(), ImmutableSet.copyOf(client.getValue()));
                    entries += client.getValue().size();
                    // With segmentSize 2 and five clients, this yields maps of 2, 2 and 1 clients
                    // under the same name, and a client is never split across maps. If segmentSize
                    // is 0 or negative, the pre-incremented count (at least 1) never equals it, so
                    // the whole segment goes into one map.
                    if (++clientCount == segmentSize) {
                        result.add(new NamedMap<>(segment.getKey(), clients.build()));
                        clients = ImmutableMap.builder();
                        clientCount = 0;
                    }
                }
                // Flushes the last partial chunk. When the client count is an exact multiple of
                // segmentSize this is skipped, so no empty map is emitted.
                if (clientCount > 0) {
                    result.add(new NamedMap<>(segment.getKey(), clients.build()));
                }
            }
        }
        if (log.isTraceEnabled()) {
            log.trace("Collected {} topic tree entries (batch size {}) for node {}", entries, batchSize, node);
        }
        return result.build();
    }
}
