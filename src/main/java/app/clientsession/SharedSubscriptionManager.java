/*
 * Splits "$share/<group>/<filter>" topics into group and filter, and keeps two Guava caches of
 * futures: one of shared subscribers from the topic tree service, one of shared subscriptions from
 * the subscription store. It also keeps a per-connection map from shard key to counter value on
 * the ClientConnection attached to a Netty channel. Each shard-map access locks the stripe for
 * that connection, and every counter value comes from one shared AtomicLong, so a key registered
 * again gets a larger number than before. initCaches must have run before any cache method is
 * used, since both caches are null until then.
 */
package app.clientsession;

import config2.ConfigReader;

import com.codahale.metrics.MetricRegistry;
import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;
import com.google.common.collect.ImmutableSet;
import com.google.common.util.concurrent.FutureCallback;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.MoreExecutors;
import com.google.common.util.concurrent.SettableFuture;
import com.google.common.util.concurrent.Striped;
import com.hivemq.bootstrap.ClientConnection;
import com.hivemq.bootstrap.ioc.lazysingleton.LazySingleton;
import com.hivemq.extension.sdk.api.annotations.NotNull;
import com.hivemq.extension.sdk.api.annotations.Nullable;
import com.hivemq.extension.sdk.api.annotations.ThreadSafe;

import metrics.CacheMetrics;

import app.runtime.ConnectionAttributes;

import app.client.Subscription;

import topic.ExtendedTopicInfo;
import app.session.SessionExpiry;

import services.TopicTreeService;

import io.netty.channel.Channel;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ThreadLocalRandom;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.locks.Lock;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.annotation.PostConstruct;
import javax.inject.Inject;

/**
 * This manager:
 * <p>
 * - Parses shared subscriptions
 * <p>
 * - Caches subscriptions
 * <p>
 * - Caches subscribers
 */
@LazySingleton
@ThreadSafe
public class SharedSubscriptionManager {

    // separates a shared group name from its shard index
    public static final String NUL_SEPARATOR = "\0";
    /**
     * stripSharePrefix removes exactly this prefix.
     */
    public static final String SHARE_PREFIX = "$share/";
    /**
     * matches() must cover the whole string. The lazy group 2 stops at the first slash after the
     * prefix, and group 3 takes the rest. So "$share/g1/a/b" gives group "g1" and filter "a/b",
     * and "$share//a" gives an empty group and filter "a". "$share/g1" has no second slash and
     * does not match.
     */
    private static final Pattern SHARE_PATTERN = Pattern.compile("\\$share(/(.*?)/(.*))");
    private static final int SUBSCRIPTION_GROUP_INDEX = 2;
    private static final int FILTER_GROUP_INDEX = 3;

    private final @NotNull ConfigReader configuration;
    private final @NotNull MetricRegistry metricRegistry;
    private final @NotNull TopicTreeService topicTreeService;
    private final @NotNull SubscriptionStore2 subscriptionStore;

    /**
     * Values are futures, so concurrent callers for one key share one pending lookup. A stored
     * future, even one that later fails, stays until it expires or invalidateSubscribers removes
     * it.
     */
    private Cache<String, ListenableFuture<ImmutableSet<ExtendedTopicInfo>>> subscriberCache;
    /**
     * The stripe count scales with the processor count. Distinct connections can land on the same
     * stripe, which only adds contention. Every shard-map read or write below takes the stripe for
     * its client connection.
     */
    private final Striped<Lock> shardLocks = Striped.lock(Runtime.getRuntime().availableProcessors() * 4);
    /**
     * Shared by all connections; getAndIncrement hands out a distinct, growing value for every
     * shard registration, which releaseShard compares against.
     */
    private final AtomicLong shardCounter = new AtomicLong();

    /**
     * Keyed by the exact string given to getSharedSubscriptions and filled from the subscription
     * store. Like subscriberCache, it holds futures.
     */
    private Cache<String, ListenableFuture<ImmutableSet<Subscription>>> subscriptionCache;

    @Inject
    public SharedSubscriptionManager(final @NotNull ConfigReader configuration,
                                     final @NotNull MetricRegistry metricRegistry,
                                     final @NotNull TopicTreeService topicTreeService,
                                     final @NotNull SubscriptionStore2 subscriptionStore) {
        this.configuration = configuration;
        this.metricRegistry = metricRegistry;
        this.topicTreeService = topicTreeService;
        this.subscriptionStore = subscriptionStore;
    }

    /**
     * Returns a new Matcher on each call because a Matcher carries match state and must not be
     * shared between threads, while the compiled Pattern can be.
     */
    public static @NotNull Matcher sharePatternMatcher(final @NotNull String subscriptionTopic) {
        return SHARE_PATTERN.matcher(subscriptionTopic);
    }

    /**
     * Runs after injection and reads six configuration values; both durations are in milliseconds
     * and count from write. MetricRegistry rejects a name registered twice, so a second call
     * against the same registry would throw.
     */
    @PostConstruct
    void initCaches() {
        subscriberCache = CacheBuilder.newBuilder()
                .expireAfterWrite(configuration.getInt("shared_subscriber_cache.duration"), TimeUnit.MILLISECONDS)
                .concurrencyLevel(configuration.getInt("shared_subscriber_cache.concurrency_level"))
                .maximumSize(configuration.getInt("shared_subscriber_cache.size"))
                .recordStats()
                .build();

        subscriptionCache = CacheBuilder.newBuilder()
                .expireAfterWrite(configuration.getInt("shared_subscription_cache.duration"), TimeUnit.MILLISECONDS)
                .concurrencyLevel(configuration.getInt("shared_subscription_cache.concurrency_level"))
                .maximumSize(configuration.getInt("shared_subscription_cache.size"))
                .recordStats()
                .build();

        metricRegistry.registerAll(CacheMetrics.metricsFor(subscriberCache, "shared-subscriber"));
        metricRegistry.registerAll(CacheMetrics.metricsFor(subscriptionCache, "shared-subscription"));
    }

    public static @Nullable SharedSubscriptionRef parseSharedSubscription(final @NotNull String subscription) {

        // A cheap first-character check skips the regex for ordinary topics. An empty string
        // throws here, from charAt(0).
        if (subscription.charAt(0) != '$') {
            return null;
        }

        final Matcher shareMatcher = sharePatternMatcher(subscription);

        if (shareMatcher.matches()) {
            final String group = shareMatcher.group(SUBSCRIPTION_GROUP_INDEX);
            final String filter = shareMatcher.group(FILTER_GROUP_INDEX);
            // The constructor takes the filter first and the group second, the reverse of the
            // topic's text order.
            return new SharedSubscriptionRef(filter, group);
        }

        return null;
    }

    /**
     * A non-shared topic keeps the subscription object as is, with the shared bit false and a null
     * group. A shared one, such as "$share/g/a/b", becomes a copy with topic "a/b" and the same
     * QoS and options, plus the shared bit and group "g".
     */
    public @NotNull SubscriptionTarget resolveTarget(final @NotNull Subscription subscription) {

        final SharedSubscriptionRef ref = parseSharedSubscription(subscription.getTopic());
        if (ref == null) {
            return new SubscriptionTarget(subscription,
                    SessionExpiry.createFlags(false, subscription.isRetainAsPublished(), subscription.isNoLocal()),
                    null);
        }

        final Subscription resolved = new Subscription(ref.filter(),
                subscription.getQoS(),
                subscription.isNoLocal(),
                subscription.isRetainAsPublished(),
                subscription.getRetainHandling(),
                subscription.getSubscriptionIdentifier());

        return new SubscriptionTarget(resolved,
                SessionExpiry.createFlags(true, subscription.isRetainAsPublished(), subscription.isNoLocal()),
                ref.group());
    }

    public @NotNull ListenableFuture<ImmutableSet<ExtendedTopicInfo>> getSharedSubscribers(final @NotNull String s) {
        try {
            // The key must have the form "group/filter". Without a slash, splitSharedSubscription
            // throws IllegalArgumentException, and Guava rethrows that as
            // UncheckedExecutionException, not the caught ExecutionException, so it reaches the
            // caller.
            return subscriberCache.get(s, () -> {
                final SharedSubscriptionRef ref = splitSharedSubscription(s);
                return topicTreeService.getSharedSubscribers(ref.group(), ref.filter());
            });
        } catch (final ExecutionException e) {
            return Futures.immediateFailedFuture(e);
        }
    }

    public static @NotNull String stripShardSuffix(final @NotNull String shardedGroup) {
        // Cuts at the last NUL, so "g1" + NUL + "3" returns "g1", and a name without NUL comes
        // back unchanged.
        final int nul = shardedGroup.lastIndexOf(NUL_SEPARATOR);
        if (nul < 0) {
            return shardedGroup;
        }
        return shardedGroup.substring(0, nul);
    }

    public @NotNull ListenableFuture<ImmutableSet<Subscription>> getSharedSubscriptions(final @NotNull String s) {
        try {
            // The key goes to the store unchanged. Only checked loader failures arrive here as
            // ExecutionException and come back as a failed future.
            return subscriptionCache.get(s, () -> subscriptionStore.getSharedSubscriptions(s));
        } catch (final ExecutionException e) {
            return Futures.immediateFailedFuture(e);
        }
    }

    public static @NotNull SharedSubscriptionRef splitSharedSubscription(final @NotNull String s) {

        // Splits at the first slash, so the group can hold no slash while the filter can: "g1/a/b"
        // gives group "g1" and filter "a/b". "/a" gives an empty group.
        final int index = s.indexOf("/");

        if (index == -1) {
            throw new IllegalArgumentException(s + " is not a shared subscription");
        }

        final String group = s.substring(0, index);
        final String filter = s.substring(index + 1);

        return new SharedSubscriptionRef(filter, group);
    }

    public void invalidateSubscribers(final @NotNull String s) {
        // Drops only this key; the next getSharedSubscribers call for it starts a fresh lookup.
        subscriberCache.invalidate(s);
    }

    public void invalidateSubscriptions(final @NotNull String s) {
        subscriptionCache.invalidate(s);
    }

    public @NotNull String stripSharePrefix(final @NotNull String s) {
        // "$share/g/a" becomes "g/a", which is the group name initShards builds its shard keys
        // from.
        if (s.startsWith(SHARE_PREFIX)) {
            return s.substring(SHARE_PREFIX.length());
        }
        return s;
    }

    /**
     * Registers a shard for the connected client.
     */
    public @NotNull ShardHandle acquireShard(final @NotNull Channel channel,
                                             final @NotNull String topic,
                                             final @NotNull String shardKey) {
        // The channel must carry a CLIENT_CONNECTION attribute, and the lock stripe is chosen by
        // that connection object.
        final ClientConnection clientConnection = channel.attr(ConnectionAttributes.CLIENT_CONNECTION).get();
        final Lock lock = shardLocks.get(clientConnection);
        lock.lock();
        try {
            Map<String, Long> shards = clientConnection.getNonEmptySharedSubscriptionShards();
            // The map is created and attached before the put, so it holds at least one entry when
            // this call ends.
            if (shards == null) {
                shards = new HashMap<>();
                clientConnection.setNonEmptySharedSubscriptionShards(shards);
            }
            // A new counter replaces any earlier value for the same key, so handles issued before
            // for that key no longer release it.
            final ShardHandle token = new ShardHandle(shardKey, shardCounter.getAndIncrement());
            shards.put(token.getShardKey(), token.getCounter());
            return token;
        } finally {
            lock.unlock();
        }
    }

    public void releaseShard(final @NotNull Channel channel,
                             final @NotNull String topic,
                             final @NotNull ShardHandle token) {
        final ClientConnection clientConnection = channel.attr(ConnectionAttributes.CLIENT_CONNECTION).get();
        final Lock lock = shardLocks.get(clientConnection);
        lock.lock();
        try {
            final Map<String, Long> shards = clientConnection.getNonEmptySharedSubscriptionShards();
            if (shards == null) {
                return;
            }
            // only remove the shard if it was not registered again after this handle was issued
            final Long currentCounter = shards.get(token.getShardKey());
            // If a handle with counter 5 is released after the key was registered again with 9,
            // then 9 > 5 and the entry stays. Releasing the handle with 9 removes it.
            if (currentCounter != null && currentCounter <= token.getCounter()) {
                shards.remove(token.getShardKey());
            }
            // Storing null instead of an empty map means the connection holds either null or a
            // non-empty map after any release.
            if (shards.isEmpty()) {
                clientConnection.setNonEmptySharedSubscriptionShards(null);
            }
        } finally {
            lock.unlock();
        }
    }

    public void clearShards(final @NotNull Channel channel, final @NotNull String topic) {
        final ClientConnection clientConnection = channel.attr(ConnectionAttributes.CLIENT_CONNECTION).get();
        final Lock lock = shardLocks.get(clientConnection);
        lock.lock();
        try {
            // Drops the whole map. Handles still held by callers then find no map in releaseShard
            // and return without effect.
            clientConnection.setNonEmptySharedSubscriptionShards(null);
        } finally {
            lock.unlock();
        }
    }

    /**
     * Picks a random shard of the connected client.
     */
    public @Nullable ShardHandle pickShard(final @NotNull Channel channel,
                                           final @NotNull String topic) {
        final ClientConnection clientConnection = channel.attr(ConnectionAttributes.CLIENT_CONNECTION).get();
        final Lock lock = shardLocks.get(clientConnection);
        lock.lock();
        try {
            final Map<String, Long> shards = clientConnection.getNonEmptySharedSubscriptionShards();
            if (shards == null || shards.isEmpty()) {
                return null;
            }
            // Draws an index below the size. The loop advances target + 1 entries and keeps the
            // last one, so with three shards and target 1 the second entry in HashMap iteration
            // order is chosen.
            final int target = ThreadLocalRandom.current().nextInt(shards.size());
            String shardKey = null;
            Long counter = null;
            final Iterator<Map.Entry<String, Long>> it = shards.entrySet().iterator();
            for (int i = 0; i <= target; i++) {
                final Map.Entry<String, Long> e = it.next();
                shardKey = e.getKey();
                counter = e.getValue();
            }
            // The handle carries the key's current counter, so releasing it removes that key
            // unless the key is registered again first.
            return new ShardHandle(shardKey, counter);
        } finally {
            lock.unlock();
        }
    }

    public @NotNull ListenableFuture<Void> initShards(final @NotNull Channel channel, final @NotNull String topic) {
        // Read on each call, so a changed configuration value applies to the next initialisation.
        final int shardCount = configuration.getInt("shared-subscription.shards");
        final ListenableFuture<ImmutableSet<Subscription>> subsFuture = getSharedSubscriptions(topic);
        final SettableFuture<Void> result = SettableFuture.create();
        // directExecutor runs the callback on the thread that completes the lookup, or right here
        // if the lookup is already done. The connection lock is taken on that thread.
        Futures.addCallback(subsFuture, new FutureCallback<ImmutableSet<Subscription>>() {
            private void populateShards(final @NotNull ImmutableSet<Subscription> subscriptions) {
                final ClientConnection clientConnection = channel.attr(ConnectionAttributes.CLIENT_CONNECTION).get();
                final Lock lock = shardLocks.get(clientConnection);
                lock.lock();
                try {
                    // A fresh map replaces any shards registered earlier. With shardCount 2 and
                    // subscription topic "$share/g/a", the keys are "g/a" + NUL + "0", "g/a" + NUL
                    // + "1" and plain "g/a", each with the next counter value.
                    Map<String, Long> shards = new HashMap<>();
                    for (final Subscription subscription : subscriptions) {
                        final String groupName = stripSharePrefix(subscription.getTopic());
                        for (int i = 0; i < shardCount; i++) {
                            shards.put(groupName + NUL_SEPARATOR + i, shardCounter.getAndIncrement());
                        }
                        shards.put(groupName, shardCounter.getAndIncrement());
                    }
                    // With no subscriptions, an empty map is attached rather than null; pickShard
                    // treats both as having no shard.
                    clientConnection.setNonEmptySharedSubscriptionShards(shards);
                    result.set(null);
                } finally {
                    lock.unlock();
                }
            }

            @Override
            public void onSuccess(final @Nullable ImmutableSet<Subscription> subscriptions) {
                populateShards(subscriptions);
            }

            @Override
            public void onFailure(final @NotNull Throwable t) {
                // The lookup's failure is passed on and the connection's shard map is left as it
                // was.
                result.setException(t);
            }
        }, MoreExecutors.directExecutor());
        return result;
    }

    /**
     * Unlike initShards, this merges into the existing map using the same key layout for one
     * group. Keys already present get new counters, so older handles for them stop releasing them.
     * A shard count of zero or less adds only the plain group key.
     */
    public void addShards(final @NotNull Channel channel, final @NotNull String topic, final @NotNull String group) {
        final int shardCount = configuration.getInt("shared-subscription.shards");
        final ClientConnection clientConnection = channel.attr(ConnectionAttributes.CLIENT_CONNECTION).get();
        final Lock lock = shardLocks.get(clientConnection);
        lock.lock();
        try {
            Map<String, Long> shards = clientConnection.getNonEmptySharedSubscriptionShards();
            if (shards == null) {
                shards = new HashMap<>();
                clientConnection.setNonEmptySharedSubscriptionShards(shards);
            }
            for (int i = 0; i < shardCount; i++) {
                shards.put(group + NUL_SEPARATOR + i, shardCounter.getAndIncrement());
            }
            shards.put(group, shardCounter.getAndIncrement());
        } finally {
            lock.unlock();
        }
    }

    /**
     * Immutable pair of filter and group. filter() and getTopic() return the same field, as do
     * group() and getGroup().
     */
    public static class SharedSubscriptionRef {

        private final @NotNull String filter;

        private final @NotNull String group;

        public SharedSubscriptionRef(final @NotNull String filter, final @NotNull String group) {
            this.filter = filter;
            this.group = group;
        }

        public @NotNull String filter() {
            return filter;
        }

        public @NotNull String group() {
            return group;
        }

        public @NotNull String getTopic() {
            return filter;
        }

        public @NotNull String getGroup() {
            return group;
        }
    }
}
