/*
 * Gathers one shared subscription group's details asynchronously. It normalises the name, asks the
 * subscription manager for the group's subscribers, and looks up each subscriber's own
 * subscriptions to find its QoS. Once every lookup has finished, it builds a
 * SharedSubscriptionInfo on the executor, adding the queued count and the queue settings.
 * countQueued sums the group's messages across its shard queues, and
 * ClusterSharedSubscriptionSource also calls it when building the snapshot.
 */
package cluster.sharedsubscription;

import app.client.Subscription;
import app.clientsession.SharedSubscriptionManager;
import app.clientsession.SubscriptionStore2;

import clientqueue.ClientQueuePersistence;
import clientqueue.QueueKeys;

import com.google.common.collect.ImmutableSet;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.ListeningExecutorService;
import com.google.common.util.concurrent.MoreExecutors;
import com.hivemq.bootstrap.ioc.lazysingleton.LazySingleton;
import com.hivemq.extension.sdk.api.annotations.NotNull;
import com.hivemq.extension.sdk.api.annotations.Nullable;

import config2.ConfigReader;
import config2.ConfigurationDefaults;
import config2.ConnectionRegistry;

import executors.SharedSubscriptionInformationExecutor;
import matcher.BucketExecutor;
import matcher.ExecutorProvider;

import qos.Qos;

import routing.ShardRouter;

import topic.ExtendedTopicInfo;

import java.util.ArrayList;
import java.util.List;

import javax.inject.Inject;

/**
 * The details of one shared subscription group for the control center's detail view: the
 * subscribers of the group in the topic tree with the QoS of their subscription, the messages
 * queued for the group on this node, and the queue limit and discard policy of the settings.
 */
@LazySingleton
public class SharedSubscriptionService implements SharedSubscriptionProvider {

    private static final @NotNull String SHARE_PREFIX = "$share/";

    private final @NotNull SharedSubscriptionManager sharedSubscriptionManager;
    private final @NotNull SubscriptionStore2 subscriptionStore;
    private final @NotNull ClientQueuePersistence queuePersistence;
    private final @NotNull ConfigReader configReader;
    private final @NotNull ListeningExecutorService executor;
    private final @NotNull BucketExecutor bucketExecutor;

    @Inject
    SharedSubscriptionService(final @NotNull SharedSubscriptionManager sharedSubscriptionManager,
                              final @NotNull SubscriptionStore2 subscriptionStore,
                              final @NotNull ClientQueuePersistence queuePersistence,
                              final @NotNull ConfigReader configReader,
                              final @SharedSubscriptionInformationExecutor @NotNull ListeningExecutorService executor,
                              final @NotNull ExecutorProvider executorProvider) {
        this.sharedSubscriptionManager = sharedSubscriptionManager;
        this.subscriptionStore = subscriptionStore;
        this.queuePersistence = queuePersistence;
        this.configReader = configReader;
        this.executor = executor;
        this.bucketExecutor = executorProvider.getBucketExecutor();
    }

    /**
     * @param sharedSubscription the group and topic filter, "group/filter", with or without the
     *                           "$share/" prefix
     */
    @Override
    public @NotNull ListenableFuture<SharedSubscriptionInfo> findSharedSubscription(final @NotNull String sharedSubscription) {
        // The prefix is optional: "$share/g/a/b" and "g/a/b" both give the key "g/a/b".
        final String key = sharedSubscription.startsWith(SHARE_PREFIX) ? sharedSubscription.substring(SHARE_PREFIX.length()) : sharedSubscription;
        // a shard's queue id names its group and filter before the shard suffix
        final String group = SharedSubscriptionManager.stripShardSuffix(key);
        final SharedSubscriptionManager.SharedSubscriptionRef ref = SharedSubscriptionManager.splitSharedSubscription(group);
        // Rebuilt from the split parts into the form stored on client subscriptions, which
        // toSubscriber compares against; a shard suffix in the input therefore never appears in
        // it.
        final String sharedTopic = SHARE_PREFIX + ref.group() + "/" + ref.filter();

        return Futures.transformAsync(sharedSubscriptionManager.getSharedSubscribers(group), subscribers -> {
            final List<ListenableFuture<SharedSubscriber>> members = new ArrayList<>();
            // A null answer from the manager is treated as a group with no subscribers, which
            // yields an empty subscriber list.
            for (final ExtendedTopicInfo subscriber : subscribers == null ? ImmutableSet.<ExtendedTopicInfo>of() : subscribers) {
                final String clientId = subscriber.getClientId();
                // All subscribers' lookups are in flight together; the mapping is cheap, so it
                // runs on the direct executor.
                members.add(Futures.transform(subscriptionStore.getClientSubscriptions(clientId),
                        subscriptions -> toSubscriber(clientId, subscriptions, sharedTopic),
                        MoreExecutors.directExecutor()));
            }
            // allAsList keeps the subscribers in lookup order and fails the whole result if any
            // one lookup fails; countQueued blocks, so it runs inside this transform on the
            // executor.
            return Futures.transform(Futures.allAsList(members), list -> new SharedSubscriptionInfo(
                    ref.group(),
                    ref.filter(),
                    list,
                    countQueued(group),
                    configReader.getLong(ConfigurationDefaults.sharedSubscriptionQueueSize),
                    configReader.getBoolean(ConfigurationDefaults.sharedSubscriptionDiscardOldest)
                            ? ConnectionRegistry.ConnectionEntry.DISCARD_OLDEST
                            : ConnectionRegistry.ConnectionEntry.DISCARD), executor);
        }, executor);
    }

    /**
     * The subscriber takes part in the group while its session holds the group's subscription; its
     * QoS is that subscription's.
     */
    private @NotNull SharedSubscriber toSubscriber(final @NotNull String clientId,
                                                   final @Nullable ImmutableSet<Subscription> subscriptions,
                                                   final @NotNull String sharedTopic) {
        // A missing subscription set, or one with no topic equal to the shared topic, marks the
        // client as not taking part, and the client is reported with AT_MOST_ONCE.
        if (subscriptions != null) {
            for (final Subscription subscription : subscriptions) {
                if (subscription.getTopic().equals(sharedTopic)) {
                    // The comparison is exact, so "$share/g/a/b" matches only that group and
                    // filter.
                    return new SharedSubscriber(clientId, subscription.getQos(), true);
                }
            }
        }
        return new SharedSubscriber(clientId, Qos.AT_MOST_ONCE, false);
    }

    /**
     * The messages queued for the group ("group/filter") in the queues of its shards.
     */
    long countQueued(final @NotNull String group) {
        // The sum is kept as a long so that many large queues do not overflow an int; if no queue
        // matches, the result is 0.
        long queued = 0;
        // Picks every queue whose id, with its shard suffix removed, equals the group, so all
        // shards of "g/a/b" are counted and no other group's queues are.
        for (final QueueKeys.TopicKey queueKey : queuePersistence.getClientKeys(
                queueId -> SharedSubscriptionManager.stripShardSuffix(queueId).equals(group), true)) {
            final String queueId = queueKey.getQueueId();
            // The bucket is derived with the configured bucket count, as the router does. Queues
            // are counted one after another, each waiting on its bucket task; a failed count
            // surfaces as Guava's UncheckedExecutionException and ends the loop.
            final int bucket = ShardRouter.getBucketIndex(queueId, configReader.getInt(ConfigurationDefaults.bucketCount));
            // read on the bucket's single-writer lane, where the queue persistence allows it
            queued += Futures.getUnchecked(bucketExecutor.<Integer>executeForBucket(bucket,
                    ignored -> queuePersistence.countPublishes(queueId, true, bucket), "shared-subscription-count"));
        }
        return queued;
    }
}
