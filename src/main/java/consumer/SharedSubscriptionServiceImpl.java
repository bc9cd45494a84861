/*
 * Keeps the topic subscriptions of extension consumers in the cluster topic tree, plus the
 * bookkeeping around them. subscribe and unsubscribe record each filter per consumer and forward
 * to ClusterService2, using the same key as both subscriber and shared group, so unsubscribeAll
 * can later replay an unsubscribe for every recorded filter. processPublish and
 * processPublishRejected both release a message's in-flight slot on the queue that delivered it.
 * Only processPublish also counts the message per shard, until removeSubscriptionState drops that
 * count.
 */
package consumer;

import app.client.Subscription;
import app.retain.RetainHandling;
import app.session.SessionExpiry;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.MoreExecutors;
import com.hivemq.extension.sdk.api.annotations.NotNull;
import qos.Qos;
import services.ClusterService2;

import javax.inject.Inject;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Subscribes the extension message consumers in the topic tree. A consumer is subscribed under the
 * key {@code consumer#<consumer id>/<topic filter>}, with the key as its shared group, so that a
 * message reaches one consumer instance per consumer id.
 */
public class SharedSubscriptionServiceImpl implements SharedSubscriptionService {

    /**
     * Package visible so other classes in the package can recognise consumer keys.
     */
    static final @NotNull String KEY_PREFIX = "consumer#";
    private static final char KEY_SEPARATOR = '/';

    private final @NotNull ClusterService2 clusterService;
    /**
     * Maps a consumer id to its current filters. An entry is removed once its last filter is
     * unsubscribed, so an absent id means the consumer has no filters.
     */
    private final @NotNull Map<String, Set<String>> topicFiltersByConsumer = new ConcurrentHashMap<>();
    /**
     * Counts the messages processed per shard name; the first processPublish for a shard stores 1.
     */
    private final @NotNull Map<String, Long> processedBySharedName = new ConcurrentHashMap<>();

    @Inject
    public SharedSubscriptionServiceImpl(final @NotNull ClusterService2 clusterService) {
        this.clusterService = clusterService;
    }

    /**
     * For consumer "c1" and filter "a/b" the key is "consumer#c1/a/b".
     */
    public static @NotNull String createKey(final @NotNull String consumerId, final @NotNull String topicFilter) {
        return KEY_PREFIX + consumerId + KEY_SEPARATOR + topicFilter;
    }

    /**
     * Splits a key made by {@link #createKey}. The consumer id ends at the first separator after
     * the prefix; the rest is the share name (the topic filter).
     */
    public static @NotNull SubscriptionKey parseKey(final @NotNull String key) {
        // Throws IllegalArgumentException for any key that lacks the prefix.
        Preconditions.checkArgument(key.startsWith(KEY_PREFIX), "Not a consumer subscription key: %s", key);
        final String rest = key.substring(KEY_PREFIX.length());
        // Only the first separator counts, because topic filters contain '/' themselves. For
        // "consumer#c1/a/b" the rest is "c1/a/b" and the separator is at 2, which gives consumer
        // id "c1" and share name "a/b".
        final int separator = rest.indexOf(KEY_SEPARATOR);
        if (separator < 0) {
            // A key with no separator yields the whole rest as the consumer id and an empty share
            // name.
            return new SubscriptionKey(rest, "");
        }
        return new SubscriptionKey(rest.substring(0, separator), rest.substring(separator + 1));
    }

    @Override
    public @NotNull ListenableFuture<Void> subscribe(final @NotNull String consumerId, final @NotNull String topicFilter) {
        final String key = createKey(consumerId, topicFilter);
        // compute runs atomically per key, so two concurrent subscribes for one consumer add to a
        // single set rather than each creating its own.
        topicFiltersByConsumer.compute(consumerId, (id, filters) -> {
            final Set<String> set = filters != null ? filters : ConcurrentHashMap.newKeySet();
            set.add(topicFilter);
            return set;
        });
        // A QoS 1 subscription that is sent no retained messages when it is made.
        final Subscription subscription = new Subscription(topicFilter, Qos.AT_LEAST_ONCE,
                RetainHandling.DO_NOT_SEND, false, false, null);
        // The cluster result is mapped to null on the completing thread, and a failed cluster
        // subscribe fails the returned future.
        return Futures.transform(
                clusterService.subscribe(key, subscription, SessionExpiry.of(true, false, false), key),
                result -> null, MoreExecutors.directExecutor());
    }

    @Override
    public @NotNull ListenableFuture<Void> unsubscribe(final @NotNull String consumerId, final @NotNull String topicFilter) {
        // Returning null from computeIfPresent deletes the entry, so a consumer with no filters
        // left leaves the map. An unknown consumer is left untouched, but the cluster unsubscribe
        // below still runs.
        topicFiltersByConsumer.computeIfPresent(consumerId, (id, filters) -> {
            filters.remove(topicFilter);
            return filters.isEmpty() ? null : filters;
        });
        final String key = createKey(consumerId, topicFilter);
        return clusterService.unsubscribe(key, topicFilter, key);
    }

    @Override
    public @NotNull ListenableFuture<Void> unsubscribeAll() {
        final ImmutableList.Builder<ListenableFuture<Void>> futures = ImmutableList.builder();
        for (final Map.Entry<String, Set<String>> entry : topicFiltersByConsumer.entrySet()) {
            // The filters are copied first because unsubscribe removes from this very set while
            // the loop walks it.
            for (final String topicFilter : ImmutableList.copyOf(entry.getValue())) {
                futures.add(unsubscribe(entry.getKey(), topicFilter));
            }
        }
        // Completes with null once every unsubscribe has succeeded, at once if there were none,
        // and fails if any one of them fails.
        return Futures.whenAllSucceed(futures.build()).call(() -> null, MoreExecutors.directExecutor());
    }

    @Override
    public void processPublish(final @NotNull ConsumerMessage message, final @NotNull ConsumerQueue queue) {
        queue.decrementInflight(message.getConsumerId(), message.getShard());
        // merge atomically adds 1 to the existing count, or stores 1 for a new shard.
        processedBySharedName.merge(message.getShard(), 1L, Long::sum);
    }

    @Override
    public void processPublishRejected(final @NotNull ConsumerMessage message, final @NotNull ConsumerQueue queue) {
        // Releases the slot like processPublish but leaves the processed count unchanged.
        queue.decrementInflight(message.getConsumerId(), message.getShard());
    }

    @Override
    public void removeSubscriptionState(final @NotNull String sharedName) {
        // After this, the next processPublish for the same name starts the count again at 1.
        processedBySharedName.remove(sharedName);
    }

    /**
     * The parts of a consumer subscription key.
     */
    public static class SubscriptionKey {

        private final @NotNull String consumerId;
        private final @NotNull String shareName;

        public SubscriptionKey(final @NotNull String consumerId, final @NotNull String shareName) {
            this.consumerId = consumerId;
            this.shareName = shareName;
        }

        public @NotNull String getConsumerId() {
            return consumerId;
        }

        public @NotNull String getShareName() {
            return shareName;
        }
    }
}
