/*
 * Keeps each client's subscriptions as one Xodus record per client id, in the bucket the caller
 * names or, for the reads that take only an id, the bucket ShardRouter derives from the id and
 * bucketCount. Every write goes through update, which reads the record in a write transaction,
 * creates it when missing, applies a change, stamps the timestamp and writes the whole record
 * back. Reads use read for a single client or forEach, which walks a bucket's keys in order with a
 * cursor. The paged reads resume from a key: getMatchingSubscriptions keeps it in the caller's
 * ChangeQueue, getSubscriptionsPage takes it from the caller. Nothing is cached, so every call
 * reads the store.
 */
package sessionstore;

import annotations.Exempt;
import app.client.Subscription;
import app.clientsession.SubscriptionTarget;
import app.metrics2.MetricNames;
import app.runtime.PersistenceFolderProvider;
import chunk.ClientState2;
import com.codahale.metrics.Counter;
import com.codahale.metrics.MetricRegistry;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;
import com.hivemq.bootstrap.ioc.lazysingleton.LazySingleton;
import com.hivemq.extension.sdk.api.annotations.NotNull;
import com.hivemq.extension.sdk.api.annotations.Nullable;
import config2.ConfigReader;
import core.PersistenceContext;
import filestore.ChangeQueue;
import jetbrains.exodus.bindings.StringBinding;
import jetbrains.exodus.env.Cursor;
import jetbrains.exodus.env.StoreConfig;
import jetbrains.exodus.env.Transaction;
import matcher.MessageHolder;
import matcher.StringMatcher;
import matcher.TopicFilter;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import persistence.AbstractBucketPersistence;
import persistence.MetricsRegistry;
import persistence.SubscriptionPersistence;
import qos.Qos;
import routing.ShardRouter;

import javax.annotation.PostConstruct;
import javax.inject.Inject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.function.BiPredicate;
import java.util.function.Consumer;

/**
 * The subscriptions of the client sessions this node holds, kept in Xodus: one environment per
 * bucket under {@code <data>/persistence/client_session_subscriptions/<version>}, one record per
 * client with all its subscriptions by topic filter.
 */
@LazySingleton
public class FileClientSessionSubscriptionStore extends AbstractBucketPersistence implements SubscriptionPersistence {

    private static final @NotNull Logger log = LoggerFactory.getLogger(FileClientSessionSubscriptionStore.class);

    public static final @NotNull String PERSISTENCE_NAME = "client_session_subscriptions";
    public static final @NotNull String PERSISTENCE_VERSION = "040000";
    /**
     * Prefix of a shared subscription's topic filter; sharedGroup takes the group name from
     * between this prefix and the next slash.
     */
    private static final @NotNull String SHARED_PREFIX = "$share/";

    @Inject
    public FileClientSessionSubscriptionStore(final @NotNull ConfigReader configReader,
                                              final @NotNull PersistenceFolderProvider persistenceFolderProvider,
                                              final @NotNull MetricsRegistry metricsRegistry,
                                              final @NotNull MetricRegistry metricRegistry,
                                              final @NotNull PersistenceContext persistenceContext) {
        super(configReader, metricsRegistry, persistenceFolderProvider, metricRegistry, persistenceContext,
                "persistence.bucket.count", true);
    }

    @PostConstruct
    @Override
    protected void initialize() {
        // The base setup runs before the counter is registered; the counter reads buckets only
        // when it is sampled.
        super.initialize();
        // the dashboard's subscription count: the subscriptions this node's store holds, read on each sample
        metricRegistry.counter(MetricNames.LONG_COUNTER.getName(), () -> new Counter() {
            @Override
            public long getCount() {
                // A one-element array, because the lambda below cannot assign a captured local
                // variable.
                final long[] count = {0};
                // Each sample walks every record of every bucket, one read-only transaction per
                // bucket, so its cost grows with the number of stored clients.
                for (int i = 0; i < buckets.length; i++) {
                    forEach(i, null, (clientId, record) -> {
                        // Counts subscriptions, not clients: two clients holding three filters and
                        // one filter give 4.
                        count[0] += record.subscriptions.size();
                        return true;
                    });
                }
                return count[0];
            }
        });
    }

    @Override
    protected @NotNull String getQueueName() {
        return PERSISTENCE_NAME;
    }

    @Override
    protected @NotNull String getVersion() {
        return PERSISTENCE_VERSION;
    }

    @Override
    protected @NotNull StoreConfig getStoreConfig() {
        // One value per key, so writing a client's record replaces the previous one instead of
        // adding a second.
        return StoreConfig.WITHOUT_DUPLICATES;
    }

    @Override
    protected @NotNull Logger getLogger() {
        return log;
    }

    @Override
    protected void loadQueues() {
        // Nothing is kept in memory: every read goes to the store.
    }

    private @Nullable SubscriptionRecords.Record read(final @NotNull Transaction txn, final @NotNull String clientId, final int bucketIndex) {
        // The key is the client id encoded by StringBinding, the same encoding forEach decodes
        // keys with.
        return SubscriptionRecords.read(buckets[bucketIndex].getStore().get(txn, StringBinding.stringToEntry(clientId)));
    }

    private void write(final @NotNull Transaction txn, final @NotNull String clientId, final int bucketIndex,
                       final @NotNull SubscriptionRecords.Record record) {
        // Writes the full record, including its map, timestamp and expiry.
        buckets[bucketIndex].getStore().put(txn, StringBinding.stringToEntry(clientId), SubscriptionRecords.value(record));
    }

    /** Changes the client's record (created when missing) in one transaction. */
    private void update(final @NotNull String clientId, final int bucketIndex, final long timestamp,
                        final @NotNull Consumer<SubscriptionRecords.Record> change) {
        // The read, the change and the write share one transaction, so the change applies to the
        // record as stored in that transaction.
        buckets[bucketIndex].getEnvironment().executeInTransaction(txn -> {
            SubscriptionRecords.Record record = read(txn, clientId, bucketIndex);
            if (record == null) {
                // A new record starts with no subscriptions, no expiry and this timestamp, so
                // remove or clear on an unknown client still writes an empty record; the
                // LinkedHashMap keeps filters in insertion order, which the reads return.
                record = new SubscriptionRecords.Record(new LinkedHashMap<>(), timestamp, null);
            }
            change.accept(record);
            // Set after the change, so every update stamps the timestamp, even one that changed
            // nothing.
            record.timestamp = timestamp;
            write(txn, clientId, bucketIndex, record);
        });
    }

    /** Visits the records of the bucket in client id order, from the first id after fromKey. */
    private void forEach(final int bucketIndex, final @Nullable String fromKey,
                         final @NotNull BiPredicate<String, SubscriptionRecords.Record> visitor) {
        final var bucket = buckets[bucketIndex];
        bucket.getEnvironment().executeInReadonlyTransaction(txn -> {
            try (final Cursor cursor = bucket.getStore().openCursor(txn)) {
                // Without fromKey the cursor starts at the first key; otherwise getSearchKeyRange
                // lands on the first key not below fromKey, and null means there is none.
                boolean found = fromKey == null ? cursor.getNext() :
                        cursor.getSearchKeyRange(StringBinding.stringToEntry(fromKey)) != null;
                // Steps past fromKey itself so a walk resumes after the last key already seen:
                // with keys a, b, c, fromKey "b" starts at c, and fromKey "bb" lands on c
                // directly.
                if (found && fromKey != null && StringBinding.entryToString(cursor.getKey()).equals(fromKey)) {
                    found = cursor.getNext();
                }
                while (found) {
                    final SubscriptionRecords.Record record = SubscriptionRecords.read(cursor.getValue());
                    // Records that SubscriptionRecords.read turns into null are skipped without
                    // reaching the visitor; a visitor returning false ends the walk, and the try
                    // closes the cursor.
                    if (record != null && !visitor.test(StringBinding.entryToString(cursor.getKey()), record)) {
                        return;
                    }
                    found = cursor.getNext();
                }
            }
        });
    }

    @Override
    public void storeSubscription(final @NotNull String clientId, final @NotNull Subscription subscription,
                                  final long timestamp, final int bucketIndex) {
        // Subscriptions are keyed by topic filter, so subscribing again to the same filter
        // replaces the earlier subscription.
        update(clientId, bucketIndex, timestamp, record -> record.subscriptions.put(subscription.getTopicFilter(), subscription));
    }

    @Exempt
    @Override
    public @NotNull ImmutableSet<Subscription> getSubscriptions(final @NotNull String clientId) {
        // The bucket is derived from the id here, so this read only finds records written under
        // the same bucket index.
        final int bucketIndex = ShardRouter.getBucketIndex(clientId, bucketCount);
        final SubscriptionRecords.Record record = buckets[bucketIndex].getEnvironment()
                .computeInReadonlyTransaction(txn -> read(txn, clientId, bucketIndex));
        // A copy of the values; an unknown client gives an empty set, not null.
        return record != null ? ImmutableSet.copyOf(record.subscriptions.values()) : ImmutableSet.of();
    }

    /** Sets the time (ms) at which the client's subscriptions expire. */
    @Override
    public void setSubscriptionExpiry(final @NotNull String clientId, final long expiry, final int bucketIndex) {
        // Unlike update, this neither creates a missing record nor changes the timestamp.
        buckets[bucketIndex].getEnvironment().executeInTransaction(txn -> {
            final SubscriptionRecords.Record record = read(txn, clientId, bucketIndex);
            if (record != null) {
                record.expiry = expiry;
                write(txn, clientId, bucketIndex, record);
            }
        });
    }

    /** Stores a subscription to the topic filter with the default options (QoS 0). */
    @Override
    public void storeSubscriptionTarget(final @NotNull String filter, final @NotNull String clientId, final long timestamp,
                                        final int bucketIndex) {
        // Like any storeSubscription, this replaces an existing subscription to the same filter,
        // whatever its QoS was.
        storeSubscription(clientId, new Subscription(filter, Qos.AT_MOST_ONCE), timestamp, bucketIndex);
    }

    @Override
    public @Nullable Long getSubscriptionExpiry(final @NotNull String clientId) {
        final int bucketIndex = ShardRouter.getBucketIndex(clientId, bucketCount);
        final SubscriptionRecords.Record record = buckets[bucketIndex].getEnvironment()
                .computeInReadonlyTransaction(txn -> read(txn, clientId, bucketIndex));
        // Null both when the client has no record and when its record has no expiry.
        return record != null ? record.expiry : null;
    }

    /**
     * One page of the matching clients' subscriptions: continues after the queue's last key while
     * a read is in progress and ends once the page holds the queue's byte budget.
     */
    @Override
    public @NotNull Map<String, MessageHolder<Set<Subscription>>> getMatchingSubscriptions(final @NotNull StringMatcher filter,
                                                                                           final int bucketIndex,
                                                                                           final @NotNull ChangeQueue changeQueue) {
        final Map<String, MessageHolder<Set<Subscription>>> result = new LinkedHashMap<>();
        // END means an earlier call reached the end of the bucket; the result stays empty while
        // the queue is in that state.
        if (changeQueue.getState() == ChangeQueue.CursorState.END) {
            return result;
        }
        // Any state other than INPROGRESS starts from the bucket's first key.
        final String after = changeQueue.getState() == ChangeQueue.CursorState.INPROGRESS ? changeQueue.getLastKey() : null;
        final long[] bytes = new long[1];
        final boolean[] more = new boolean[1];
        final String[] lastKey = new String[1];
        forEach(bucketIndex, after, (clientId, record) -> {
            // The budget is checked before each record, so a page can exceed maxBytes by one
            // client's estimate: with maxBytes 100 and 104 counted after two clients, the third
            // record stops the page and the second client's id becomes the last key.
            if (bytes[0] >= changeQueue.getMaxBytes()) {
                more[0] = true;
                return false;
            }
            if (filter.match(clientId)) {
                result.put(clientId, new MessageHolder<>(new LinkedHashSet<>(record.subscriptions.values()), record.timestamp));
                // The estimate counts characters: the id length plus, for each filter, its length
                // and 16. For id "c1" with filters "a/b" and "x" that is 2 + (3 + 16) + (1 + 16) =
                // 38.
                bytes[0] += clientId.length();
                for (final String topicFilter : record.subscriptions.keySet()) {
                    bytes[0] += topicFilter.length() + 16;
                }
            }
            // Advances over non-matching clients as well, so the next page does not walk them
            // again.
            lastKey[0] = clientId;
            return true;
        });
        // The page continues only when the budget stopped the walk with another record still
        // present; otherwise the bucket is finished and the queue set to END.
        if (more[0]) {
            changeQueue.setLastKey(lastKey[0]);
            changeQueue.setState(ChangeQueue.CursorState.INPROGRESS);
        } else {
            changeQueue.setState(ChangeQueue.CursorState.END);
        }
        return result;
    }

    /**
     * Per client of the bucket, its subscriptions whose topic filter matches; a shared
     * subscription ($share/group/filter) is named with its group.
     */
    @Override
    public @NotNull ImmutableMap<String, Set<SubscriptionTarget>> getSubscriptionTargets(final @NotNull TopicFilter topicFilter,
                                                                                         final int bucketIndex,
                                                                                         final @NotNull ChangeQueue queue) {
        final ImmutableMap.Builder<String, Set<SubscriptionTarget>> result = ImmutableMap.builder();
        for (final Map.Entry<String, MessageHolder<Set<Subscription>>> entry :
                getMatchingSubscriptions(clientId -> true, bucketIndex, queue).entrySet()) {
            final Set<SubscriptionTarget> targets = new HashSet<>();
            for (final Subscription subscription : entry.getValue().getValue()) {
                // Matches the subscription's whole filter string, including a $share prefix.
                if (topicFilter.match(subscription.getTopicFilter())) {
                    targets.add(new SubscriptionTarget(subscription, (byte) 0, sharedGroup(subscription.getTopicFilter())));
                }
            }
            // Clients without any matching subscription are left out of the result.
            if (!targets.isEmpty()) {
                result.put(entry.getKey(), targets);
            }
        }
        return result.build();
    }

    private static @Nullable String sharedGroup(final @NotNull String topicFilter) {
        if (!topicFilter.startsWith(SHARED_PREFIX)) {
            return null;
        }
        // For "$share/g1/a/b" the slash after the prefix is at index 9, giving group "g1";
        // "$share/g1" has no such slash and gives null.
        final int end = topicFilter.indexOf('/', SHARED_PREFIX.length());
        return end < 0 ? null : topicFilter.substring(SHARED_PREFIX.length(), end);
    }

    /** Up to requestedSize matching clients after subscriberKey, and whether more follow. */
    @Override
    public @NotNull ClientState2<Map<String, Set<Subscription>>> getSubscriptionsPage(final @NotNull StringMatcher filter,
                                                                                      final int bucketIndex,
                                                                                      final @Nullable String subscriberKey,
                                                                                      final int requestedSize) {
        final Map<String, Set<Subscription>> page = new LinkedHashMap<>();
        final boolean[] more = new boolean[1];
        final String[] lastKey = new String[1];
        // A null subscriberKey starts at the bucket's first client; otherwise the walk starts
        // after that key.
        forEach(bucketIndex, subscriberKey, (clientId, record) -> {
            // Clients that do not match are passed over and do not count toward the page size.
            if (!filter.match(clientId)) {
                return true;
            }
            // The walk stops only on a further match once the page is full, so more is true only
            // if at least one more matching client exists; a requestedSize of 0 gives an empty
            // page, with more set if anything matches.
            if (page.size() >= requestedSize) {
                more[0] = true;
                return false;
            }
            page.put(clientId, new LinkedHashSet<>(record.subscriptions.values()));
            lastKey[0] = clientId;
            return true;
        });
        // The next key, the last client on the page, is returned only when more follow; the caller
        // passes it back as subscriberKey.
        return new ClientState2<>(page, more[0], more[0] ? lastKey[0] : null, requestedSize);
    }

    @Override
    public @NotNull Set<String> getMatchingSubscriberIds(final @NotNull StringMatcher topicFilter, final int bucketIndex) {
        return getMatchingSubscriberIds(topicFilter, bucketIndex, false);
    }

    /** The matching clients of the bucket; with subscriberDelete their subscriptions are removed too. */
    @Override
    public @NotNull Set<String> getMatchingSubscriberIds(final @NotNull StringMatcher topicFilter, final int bucketIndex,
                                                         final boolean subscriberDelete) {
        final Set<String> result = new HashSet<>();
        // Walks the whole bucket in one read-only transaction, collecting ids before anything is
        // deleted.
        forEach(bucketIndex, null, (clientId, record) -> {
            if (topicFilter.match(clientId)) {
                result.add(clientId);
            }
            return true;
        });
        if (subscriberDelete) {
            for (final String clientId : result) {
                // Each deletion runs in its own write transaction after the walk has finished.
                deleteSubscriptions(clientId, bucketIndex);
            }
        }
        return result;
    }

    @Override
    public void deleteSubscriptions(final @NotNull String clientId, final int bucketIndex) {
        final var bucket = buckets[bucketIndex];
        // Removes the whole record, expiry included; an unknown client leaves the store unchanged.
        bucket.getEnvironment().executeInTransaction(txn -> bucket.getStore().delete(txn, StringBinding.stringToEntry(clientId)));
    }

    /** The clients of the bucket whose subscriptions expired by now (ms). */
    @Override
    public @NotNull Set<String> getExpiredSubscribers(final long now, final int bucketIndex) {
        final Set<String> result = new HashSet<>();
        forEach(bucketIndex, null, (clientId, record) -> {
            // Records without an expiry never count as expired, and an expiry equal to now does.
            if (record.expiry != null && record.expiry <= now) {
                result.add(clientId);
            }
            return true;
        });
        return result;
    }

    @Override
    public void storeSubscriptions(final @NotNull String clientId, final @NotNull Set<Subscription> subscriptions,
                                   final long timestamp, final int bucketIndex) {
        // Adds or replaces the given filters and keeps the others; an empty set still stamps the
        // timestamp and creates a missing record.
        update(clientId, bucketIndex, timestamp, record -> {
            for (final Subscription subscription : subscriptions) {
                record.subscriptions.put(subscription.getTopicFilter(), subscription);
            }
        });
    }

    /** Stores a subscription with the default options (QoS 0) to each topic filter. */
    @Override
    public void storeSubscriptionTopics(final @NotNull String clientId, final @NotNull ImmutableSet<String> topicFilters,
                                        final long timestamp, final int bucketIndex) {
        update(clientId, bucketIndex, timestamp, record -> {
            for (final String topicFilter : topicFilters) {
                // Each filter gets a fresh QoS 0 subscription, replacing any existing subscription
                // to that filter.
                record.subscriptions.put(topicFilter, new Subscription(topicFilter, Qos.AT_MOST_ONCE));
            }
        });
    }

    @Override
    public void add(final @NotNull String clientId, final @NotNull Subscription subscription, final long timestamp,
                    final int bucketIndex) {
        storeSubscription(clientId, subscription, timestamp, bucketIndex);
    }

    @Override
    public void addAll(final @NotNull String clientId, final @NotNull Set<Subscription> subscriptions, final long timestamp,
                       final int bucketIndex) {
        storeSubscriptions(clientId, subscriptions, timestamp, bucketIndex);
    }

    @Override
    public void remove(final @NotNull String clientId, final @NotNull String topicFilter, final long timestamp,
                       final int bucketIndex) {
        update(clientId, bucketIndex, timestamp, record -> record.subscriptions.remove(topicFilter));
    }

    @Override
    public void removeAll(final @NotNull String clientId, final @NotNull Set<String> topicFilters, final long timestamp,
                          final int bucketIndex) {
        // Removing from the key set removes the matching entries from the map itself; filters the
        // client lacks are ignored.
        update(clientId, bucketIndex, timestamp, record -> record.subscriptions.keySet().removeAll(topicFilters));
    }

    @Override
    public void clear(final @NotNull String clientId, final long timestamp, final int bucketIndex) {
        // Keeps the record with its expiry and stamps the timestamp, whereas deleteSubscriptions
        // removes the record.
        update(clientId, bucketIndex, timestamp, record -> record.subscriptions.clear());
    }

    @Override
    public @Nullable Long getLastTimestamp(final @NotNull String clientId) {
        final int bucketIndex = ShardRouter.getBucketIndex(clientId, bucketCount);
        final SubscriptionRecords.Record record = buckets[bucketIndex].getEnvironment()
                .computeInReadonlyTransaction(txn -> read(txn, clientId, bucketIndex));
        // The timestamp of the client's last update, or null without a record.
        return record != null ? record.timestamp : null;
    }

    @Override
    public @NotNull Map<String, MessageHolder<Set<Subscription>>> getReplicationEntries(final @NotNull StringMatcher filter,
                                                                                        final int bucketIndex,
                                                                                        final @NotNull ChangeQueue changeQueue) {
        // The same paging as getMatchingSubscriptions, moving the same queue's key and state.
        return getMatchingSubscriptions(filter, bucketIndex, changeQueue);
    }

    @Override
    public @NotNull Set<String> removeMatching(final @NotNull StringMatcher filter, final int bucketIndex) {
        final Set<String> removed = new HashSet<>();
        // Collects all matching ids first, then deletes each in its own transaction.
        forEach(bucketIndex, null, (clientId, record) -> {
            if (filter.match(clientId)) {
                removed.add(clientId);
            }
            return true;
        });
        for (final String clientId : removed) {
            deleteSubscriptions(clientId, bucketIndex);
        }
        return removed;
    }

    @Override
    public void removeClient(final @NotNull String clientId, final int bucketIndex) {
        // Deletes the client's whole record.
        deleteSubscriptions(clientId, bucketIndex);
    }
}
