package app.replication.providers;

import app.client.Subscription;
import app.cluster4.ClusterContext;
import app.clientsession.SubscriptionTarget;
import app.futures.FutureUtils;
import app.runtime.ClassRegistry;
import app.request.FutureRequestCallback;
import app.session.SessionExpiry;
import app.subscription.convert.SubscriptionSet;
import app.topictree.TopicTreeAddRequest;
import app.topictree.TopicTreeBatchedAddRequest;
import app.topictree.TopicTreeBatchedRemoveRequest;
import app.topictree.TopicTreeGetSubscriberFilterRequest;
import app.topictree.TopicTreeGetSubscriberTopicRequest;
import app.topictree.TopicTreeNodes;
import app.topictree.TopicTreeRemoveRequest;
import app.topictree.TopicTreeReplicateAddRequest;
import app.topictree.TopicTreeReplicateRemoveRequest;
import app.topictree.TopicTreeSharedSubscriberRequest;
import app.topictree.TopicTreeSubscriberFilterResult;
import app.topictree.TopicTreeSubscriberTopicResult;
import bucket.BucketRegistry;
import callback.CallbackFactory;
import callback.FutureResponseCallback;
import callback.CountdownCallback;
import cluster.sessions.TopicSubscription;
import cluster5.ClusterMessenger;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;
import com.google.common.primitives.ImmutableIntArray;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.MoreExecutors;
import com.hivemq.extension.sdk.api.annotations.NotNull;
import com.hivemq.extension.sdk.api.annotations.Nullable;
import common.StringPair;
import config2.ConfigReader;
import futures.BatchTransformHandler;
import futures.BatchSetHandler;
import futures.DelegateForwarder;
import futures.OutgoingCallback;
import futures.ProviderHandler;
import futures.SetHandler;
import futures.ShortCircuitCallback;
import futures.VoidForwarder;
import matcher.AbstractClusterStore;
import matcher.BucketClearTask;
import matcher.StringMatcher;
import qualifiers.ClusterQualifier;
import routing.ShardRouter;
import services.ClusterService2;
import services.TopicTreeService;
import session.ClientSession;
import topic.ExtendedTopicInfo;
import tree.Level2;
import tree.NamedMap;

import javax.inject.Inject;
import javax.inject.Singleton;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The cluster topic tree of this node. Subscriptions are kept per segment (the first
 * topic-tree.distribution-level levels of the topic filter): a segment is owned by the node the
 * bucket registry maps its key to and replicated to the other nodes holding that key, while
 * segments whose key contains a wildcard are kept on every node.
 */
@Singleton
public class QueueService extends AbstractClusterStore implements TopicTreeService, ClusterService2 {

    /**
     * segment key, subscriber, entry key (topic filter and shared group) to the entry.
     */
    private final @NotNull Map<String, Map<String, Map<String, SubscriptionTarget>>> segments = new ConcurrentHashMap<>();

    private final int distributionLevel;
    private final int bucketCount;

    // Raw: the futures callbacks extend CountdownCallback without type arguments.
    private final @NotNull CallbackFactory addOpFactory;
    private final @NotNull CallbackFactory removeOpFactory;

    @Inject
    public QueueService(final @ClusterQualifier @NotNull BucketRegistry bucketRegistry,
                        final @NotNull ClusterMessenger clusterMessenger,
                        final @NotNull ClusterContext clusterContext,
                        final @NotNull ConfigReader configReader) {
        super(bucketRegistry, clusterMessenger, clusterContext.getSerializer().get());
        this.distributionLevel = configReader.getInt("topic-tree.distribution-level");
        this.bucketCount = configReader.getInt("persistence.bucket.count");
        addOpFactory = count -> new OutgoingCallback(count, QueueService.this);
        removeOpFactory = count -> new ShortCircuitCallback(count, QueueService.this);
    }

    @Override
    protected @NotNull String getStoreName() {
        return "topic-tree";
    }

    /** The node that owns the key's segment. */
    public @Nullable String getResponsibleNode(final @NotNull String key) {
        return clusterIdFor(key);
    }

    private @NotNull String segmentKey(final @NotNull String topic) {
        return TopicUtils.firstSegments(topic, distributionLevel);
    }

    private boolean isLocal(final @Nullable String node) {
        return node != null && node.equals(clusterMessenger.getClusterName());
    }

    private static @NotNull String entryKey(final @NotNull String topic, final @Nullable String sharedGroup) {
        return sharedGroup == null ? topic : topic + '\u0000' + sharedGroup;
    }

    // ---------------------------------------------------------------- local tree

    /** Stores the entry here; true when no equal entry existed. */
    private boolean store(final @NotNull String subscriber, final @NotNull SubscriptionTarget target) {
        final String topic = target.getSubscription().getTopicFilter();
        final boolean[] added = new boolean[1];
        // Changes of one segment run inside compute, so a removal never drops a map being added to.
        segments.compute(segmentKey(topic), (key, segment) -> {
            final Map<String, Map<String, SubscriptionTarget>> result = segment == null ? new ConcurrentHashMap<>() : segment;
            added[0] = result.computeIfAbsent(subscriber, id -> new ConcurrentHashMap<>())
                    .put(entryKey(topic, target.getSharedGroup()), target) == null;
            return result;
        });
        return added[0];
    }

    private void delete(final @NotNull String subscriber, final @NotNull String topic, final @Nullable String sharedGroup) {
        segments.computeIfPresent(segmentKey(topic), (key, segment) -> {
            segment.computeIfPresent(subscriber, (id, entries) -> {
                entries.remove(entryKey(topic, sharedGroup));
                return entries.isEmpty() ? null : entries;
            });
            return segment.isEmpty() ? null : segment;
        });
    }

    /** Whether this node has to pass a change of the segment on to the other holders. */
    private boolean ownsSegment(final @NotNull String segmentKey) {
        return !TopicUtils.containsWildcard(segmentKey) && isLocal(getResponsibleNode(segmentKey));
    }

    @Override
    public @NotNull ListenableFuture<Void> addSubscription(final @NotNull String subscriber,
                                                         final @NotNull Subscription subscription,
                                                         final byte qos,
                                                         final @Nullable String sharedGroup) {
        try {
            store(subscriber, new SubscriptionTarget(subscription, qos, sharedGroup));
            if (ownsSegment(segmentKey(subscription.getTopicFilter()))) {
                return replicateAddSubscription(subscriber, subscription, qos, sharedGroup);
            }
            return Futures.immediateVoidFuture();
        } catch (final Exception e) {
            return Futures.immediateFailedFuture(e);
        }
    }

    @Override
    public @NotNull ListenableFuture<Void> removeSubscription(final @NotNull String subscriber,
                                                            final @NotNull String topic,
                                                            final @Nullable String sharedGroup) {
        try {
            delete(subscriber, topic, sharedGroup);
            if (ownsSegment(segmentKey(topic))) {
                return replicateRemoveSubscription(subscriber, topic, sharedGroup);
            }
            return Futures.immediateVoidFuture();
        } catch (final Exception e) {
            return Futures.immediateFailedFuture(e);
        }
    }

    /**
     * A replicated subscription is stored as it is; otherwise it is handled as an add.
     */
    @Override
    public @NotNull ListenableFuture<Void> replicateSubscription(final @NotNull String subscriber,
                                                               final @NotNull Subscription subscription,
                                                               final byte sharedFlag,
                                                               final @Nullable String sharedGroup,
                                                               final boolean replicated) {
        if (!replicated) {
            return addSubscription(subscriber, subscription, sharedFlag, sharedGroup);
        }
        store(subscriber, new SubscriptionTarget(subscription, sharedFlag, sharedGroup));
        return Futures.immediateVoidFuture();
    }

    /** Adds the segment's entries to the local ones. */
    @Override
    public @NotNull ListenableFuture<Void> replicateSegment(final @NotNull NamedMap segment, final @NotNull String segmentKey) {
        try {
            for (final Object entry : segment.getMap().entrySet()) {
                final Map.Entry<?, ?> subscriberEntry = (Map.Entry<?, ?>) entry;
                for (final Object target : (Iterable<?>) subscriberEntry.getValue()) {
                    store((String) subscriberEntry.getKey(), (SubscriptionTarget) target);
                }
            }
            return Futures.immediateVoidFuture();
        } catch (final Exception e) {
            return Futures.immediateFailedFuture(e);
        }
    }

    /** Replaces the local segment by the given one. */
    @Override
    public @NotNull ListenableFuture<Void> restoreSegment(final @NotNull NamedMap segment, final @NotNull String segmentKey) {
        segments.remove(segmentKey);
        return replicateSegment(segment, segmentKey);
    }

    @Override
    public @NotNull ListenableFuture<ImmutableSet<NamedMap>> fetchTopicTreeBucket(final @NotNull StringMatcher matcher,
                                                                                 final int bucketIndex,
                                                                                 final @NotNull String clientId) {
        final ImmutableSet.Builder<NamedMap> result = ImmutableSet.builder();
        for (final Map.Entry<String, Map<String, Map<String, SubscriptionTarget>>> segment : segments.entrySet()) {
            if (ShardRouter.bucketOf(segment.getKey(), bucketCount) != bucketIndex || !matcher.match(segment.getKey())) {
                continue;
            }
            final ImmutableMap.Builder<String, ImmutableSet<SubscriptionTarget>> subscribers = ImmutableMap.builder();
            for (final Map.Entry<String, Map<String, SubscriptionTarget>> subscriber : segment.getValue().entrySet()) {
                subscribers.put(subscriber.getKey(), ImmutableSet.copyOf(subscriber.getValue().values()));
            }
            result.add(new NamedMap<>(segment.getKey(), subscribers.build()));
        }
        return Futures.immediateFuture(result.build());
    }

    @Override
    public @NotNull ListenableFuture<Void> execute(final @NotNull BucketClearTask task) {
        segments.keySet().removeIf(task::match);
        return Futures.immediateVoidFuture();
    }

    /** The entries of the topic's segment and of the wildcard segments. */
    private @NotNull List<Map.Entry<String, SubscriptionTarget>> candidates(final @NotNull String topic) {
        final List<Map.Entry<String, SubscriptionTarget>> result = new ArrayList<>();
        final String ownSegment = segmentKey(topic);
        for (final Map.Entry<String, Map<String, Map<String, SubscriptionTarget>>> segment : segments.entrySet()) {
            if (!segment.getKey().equals(ownSegment) && !TopicUtils.containsWildcard(segment.getKey())) {
                continue;
            }
            for (final Map.Entry<String, Map<String, SubscriptionTarget>> subscriber : segment.getValue().entrySet()) {
                for (final SubscriptionTarget target : subscriber.getValue().values()) {
                    result.add(Map.entry(subscriber.getKey(), target));
                }
            }
        }
        return result;
    }

    /** MQTT matching of a topic against a filter with + and # wildcards. */
    static boolean matches(final @NotNull String filter, final @NotNull String topic) {
        final String[] filterLevels = filter.split("/", -1);
        final String[] topicLevels = topic.split("/", -1);
        for (int i = 0; i < filterLevels.length; i++) {
            if (filterLevels[i].equals("#")) {
                return i > 0 || !topic.startsWith("$");
            }
            if (i >= topicLevels.length) {
                return false;
            }
            if (filterLevels[i].equals("+")) {
                if (i == 0 && topicLevels[0].startsWith("$")) {
                    return false;
                }
                continue;
            }
            if (!filterLevels[i].equals(topicLevels[i])) {
                return false;
            }
        }
        return filterLevels.length == topicLevels.length;
    }

    private static @NotNull ClientSession toSubscriber(final @NotNull String subscriber, final @NotNull SubscriptionTarget target) {
        final Subscription subscription = target.getSubscription();
        final byte flags = target.getSharedFlag();
        final Integer identifier = subscription.getSubscriptionIdentifier();
        return new ClientSession(subscriber,
                subscription.getQos().getQosNumber(),
                SessionExpiry.of((flags & 1) != 0, (flags & 2) != 0, (flags & 4) != 0),
                target.getSharedGroup(),
                identifier == null ? ImmutableIntArray.of() : ImmutableIntArray.of(identifier),
                subscription.getTopicFilter());
    }

    @Override
    public @NotNull ListenableFuture<SplitSubscriptions> getSubscriptions(final @NotNull String topic) {
        final ImmutableSet.Builder<ClientSession> subscribers = ImmutableSet.builder();
        for (final Map.Entry<String, SubscriptionTarget> entry : candidates(topic)) {
            if (matches(entry.getValue().getSubscription().getTopicFilter(), topic)) {
                subscribers.add(toSubscriber(entry.getKey(), entry.getValue()));
            }
        }
        return Futures.immediateFuture(SubscriptionSet.split(new SubscriptionSet(subscribers.build())));
    }

    /**
     * The members of the shared group subscribed with the topic filter. The tree knows only their
     * client ids; the other fields are left unset.
     */
    @Override
    public @NotNull ListenableFuture<ImmutableSet<ExtendedTopicInfo>> getSubscriptions(final @NotNull String topic,
                                                                                      final @NotNull String subscriber) {
        final ImmutableSet.Builder<ExtendedTopicInfo> result = ImmutableSet.builder();
        for (final Map.Entry<String, SubscriptionTarget> entry : candidates(topic)) {
            if (subscriber.equals(entry.getValue().getSharedGroup())
                    && topic.equals(entry.getValue().getSubscription().getTopicFilter())) {
                result.add(new ExtendedTopicInfo(entry.getKey(), 0, (byte) 0, null, null, null));
            }
        }
        return Futures.immediateFuture(result.build());
    }

    /** Asked here when this node holds the filter's segment, otherwise from its owner. */
    @Override
    public @NotNull ListenableFuture<ImmutableSet<ExtendedTopicInfo>> getSharedSubscribers(final @NotNull String group,
                                                                                          final @NotNull String topicFilter) {
        final String segmentKey = segmentKey(topicFilter);
        final String owner = getResponsibleNode(segmentKey);
        if (TopicUtils.containsWildcard(segmentKey) || owner == null || isLocal(owner)) {
            return getSubscriptions(topicFilter, group);
        }
        final SetHandler handler = new SetHandler(bucketRegistry);
        clusterMessenger.sendRequestAsync(new TopicTreeSharedSubscriberRequest(segmentKey, topicFilter, group),
                        owner, ClassRegistry.<ExtendedTopicInfo>immutableSetClass())
                .addCallback(handler);
        return handler.getFuture();
    }

    private static boolean accepts(final @NotNull Level2 level, final @NotNull SubscriptionTarget target) {
        switch (level) {
            case SHARED:
                return target.getSharedGroup() != null;
            case INDIVIDUAL:
                return target.getSharedGroup() == null;
            default:
                return true;
        }
    }

    /** The subscribers subscribed with exactly the request's topic filter. */
    @Override
    public @NotNull ListenableFuture<TopicTreeSubscriberFilterResult> getSubscribersForFilter(final @NotNull TopicTreeGetSubscriberFilterRequest request) {
        final String filter = request.getSubscriber();
        final Set<String> result = new HashSet<>();
        for (final Map.Entry<String, SubscriptionTarget> entry : candidates(filter)) {
            if (filter.equals(entry.getValue().getSubscription().getTopicFilter()) && accepts(request.getFilter(), entry.getValue())) {
                result.add(entry.getKey());
            }
        }
        return Futures.immediateFuture(new TopicTreeSubscriberFilterResult(ImmutableSet.copyOf(result)));
    }

    /** The subscribers with a filter matching the request's topic. */
    @Override
    public @NotNull ListenableFuture<TopicTreeSubscriberTopicResult> getSubscribersForTopic(final @NotNull TopicTreeGetSubscriberTopicRequest request) {
        final String topic = request.getSubscriber();
        final Set<String> result = new HashSet<>();
        for (final Map.Entry<String, SubscriptionTarget> entry : candidates(topic)) {
            if (matches(entry.getValue().getSubscription().getTopicFilter(), topic) && accepts(request.getTopicFilter(), entry.getValue())) {
                result.add(entry.getKey());
            }
        }
        return Futures.immediateFuture(new TopicTreeSubscriberTopicResult(ImmutableSet.copyOf(result)));
    }

    /**
     * The subscriber's entry in the segment as a subscriber session (the one with the highest
     * QoS when there are several), or null.
     */
    public @NotNull ListenableFuture<ClientSession> getClientSession(final @NotNull String segmentKey, final @NotNull String subscriber) {
        final Map<String, Map<String, SubscriptionTarget>> segment = segments.get(segmentKey);
        final Map<String, SubscriptionTarget> entries = segment == null ? null : segment.get(subscriber);
        SubscriptionTarget best = null;
        if (entries != null) {
            for (final SubscriptionTarget target : entries.values()) {
                if (best == null || target.getSubscription().getQos().getQosNumber() > best.getSubscription().getQos().getQosNumber()) {
                    best = target;
                }
            }
        }
        return Futures.immediateFuture(best == null ? null : toSubscriber(subscriber, best));
    }

    // ---------------------------------------------------------------- replication

    /** Sends the add to the other nodes holding the segment. */
    public @NotNull ListenableFuture<Void> replicateAddSubscription(final @NotNull String subscriber,
                                                                  final @NotNull Subscription subscription,
                                                                  final byte sharedFlag,
                                                                  final @Nullable String sharedGroup) {
        final String segmentKey = segmentKey(subscription.getTopicFilter());
        return sendToNodes(new TopicTreeReplicateAddRequest(subscription, subscriber, segmentKey, sharedFlag, sharedGroup),
                addOpFactory, clusterMessenger.queryKeys(segmentKey, bucketRegistry.size()));
    }

    /** Sends the removal to the other nodes holding the segment. */
    public @NotNull ListenableFuture<Void> replicateRemoveSubscription(final @NotNull String subscriber,
                                                                     final @NotNull String topic,
                                                                     final @Nullable String sharedGroup) {
        final String segmentKey = segmentKey(topic);
        return sendToNodes(new TopicTreeReplicateRemoveRequest(segmentKey, topic, subscriber, sharedGroup),
                removeOpFactory, clusterMessenger.queryKeys(segmentKey, bucketRegistry.size()));
    }

    /**
     * Sends a replicated add again, to the node responsible for its segment. When that is this
     * node, the entry is stored here already and the callback completes.
     */
    public void replicateAdd(final @NotNull TopicTreeReplicateAddRequest request, final @NotNull OutgoingCallback callback) {
        final String owner = getResponsibleNode(request.getRequestName());
        if (owner == null || isLocal(owner)) {
            callback.getFuture().set(null);
            return;
        }
        clusterMessenger.<Void, TopicTreeReplicateAddRequest>sendRequestAsync(request, owner, Void.class).addCallback(callback);
    }

    /** Sends a replicated removal again, to the node responsible for its segment (as replicateAdd). */
    public void replicateRemove(final @NotNull TopicTreeReplicateRemoveRequest request, final @NotNull ShortCircuitCallback callback) {
        final String owner = getResponsibleNode(request.getRequestName());
        if (owner == null || isLocal(owner)) {
            callback.getFuture().set(null);
            return;
        }
        clusterMessenger.<Void, TopicTreeReplicateRemoveRequest>sendRequestAsync(request, owner, Void.class).addCallback(callback);
    }

    /** Sends the request to every other node; wildcard segments are kept everywhere. */
    private <RQ extends request.KeyedRequest> @NotNull ListenableFuture<Void> sendToAllNodes(final @NotNull RQ request,
                                                                                         final @NotNull CallbackFactory factory) {
        return sendToNodes(request, factory, bucketRegistry.getNodes());
    }

    /** Sends the request to the given nodes but this one; the future completes when each answered. */
    private <RQ extends request.KeyedRequest> @NotNull ListenableFuture<Void> sendToNodes(final @NotNull RQ request,
                                                                                      final @NotNull CallbackFactory factory,
                                                                                      final @NotNull Set<String> targets) {
        final Set<String> nodes = new HashSet<>(targets);
        nodes.remove(clusterMessenger.getClusterName());
        if (nodes.isEmpty()) {
            return Futures.immediateVoidFuture();
        }
        final CountdownCallback callback = factory.createCallback(nodes.size());
        for (final String node : nodes) {
            clusterMessenger.<Void, RQ>sendRequestToAddress(request, clusterMessenger.lookupAddress(node), Void.class,
                    MoreExecutors.directExecutor()).addCallback(callback);
        }
        return callback.getFuture();
    }

    // ---------------------------------------------------------------- cluster-wide operations

    @Override
    public @NotNull ListenableFuture<SubscribeResult> subscribe(final @NotNull String clientId,
                                                               final @NotNull Subscription subscription,
                                                               final @NotNull SessionExpiry flags,
                                                               final @Nullable String sharedName) {
        try {
            final String segmentKey = segmentKey(subscription.getTopicFilter());
            if (TopicUtils.containsWildcard(segmentKey)) {
                final boolean added = store(clientId, new SubscriptionTarget(subscription, flags.getFlags(), sharedName));
                return Futures.transform(sendToAllNodes(new TopicTreeReplicateAddRequest(subscription, clientId, segmentKey,
                        flags.getFlags(), sharedName), addOpFactory), ignored -> new SubscribeResult(added), MoreExecutors.directExecutor());
            }
            final String owner = getResponsibleNode(segmentKey);
            if (owner == null || isLocal(owner)) {
                final boolean added = store(clientId, new SubscriptionTarget(subscription, flags.getFlags(), sharedName));
                return Futures.transform(replicateAddSubscription(clientId, subscription, flags.getFlags(), sharedName),
                        ignored -> new SubscribeResult(added), MoreExecutors.directExecutor());
            }
            // The owner answers without telling whether the entry was new, so a remote add counts as added.
            final ProviderHandler handler = new ProviderHandler(this);
            clusterMessenger.sendRequestAsync(new TopicTreeAddRequest(segmentKey, subscription, clientId, flags.getFlags(), sharedName),
                    owner, TopicSubscription.class).addCallback(handler);
            return Futures.transform(handler.getFuture(), ignored -> new SubscribeResult(true), MoreExecutors.directExecutor());
        } catch (final Exception e) {
            return Futures.immediateFailedFuture(e);
        }
    }

    @Override
    public @NotNull ListenableFuture<Void> unsubscribe(final @NotNull String clientId,
                                                      final @NotNull String topic,
                                                      final @Nullable String sharedName) {
        try {
            final String segmentKey = segmentKey(topic);
            if (TopicUtils.containsWildcard(segmentKey)) {
                delete(clientId, topic, sharedName);
                return sendToAllNodes(new TopicTreeReplicateRemoveRequest(segmentKey, topic, clientId, sharedName), removeOpFactory);
            }
            final String owner = getResponsibleNode(segmentKey);
            if (owner == null || isLocal(owner)) {
                return removeSubscription(clientId, topic, sharedName);
            }
            final VoidForwarder handler = new VoidForwarder(this);
            clusterMessenger.sendRequestAsync(new TopicTreeRemoveRequest(segmentKey, topic, clientId, sharedName),
                    owner, Void.class).addCallback(handler);
            return handler.getFuture();
        } catch (final Exception e) {
            return Futures.immediateFailedFuture(e);
        }
    }

    @Override
    public @NotNull ListenableFuture<Void> subscribeAll(final @NotNull String clientId, final @NotNull Set<SubscriptionTarget> subscriptions) {
        final List<ListenableFuture<?>> futures = new ArrayList<>();
        final Map<String, ImmutableList.Builder<SubscriptionTarget>> byOwner = new HashMap<>();
        for (final SubscriptionTarget target : subscriptions) {
            final String segmentKey = segmentKey(target.getSubscription().getTopicFilter());
            final String owner = getResponsibleNode(segmentKey);
            if (TopicUtils.containsWildcard(segmentKey) || owner == null || isLocal(owner)) {
                futures.add(subscribe(clientId, target.getSubscription(), flagsOf(target.getSharedFlag()), target.getSharedGroup()));
            } else {
                byOwner.computeIfAbsent(owner, key -> ImmutableList.builder()).add(target);
            }
        }
        for (final Map.Entry<String, ImmutableList.Builder<SubscriptionTarget>> entry : byOwner.entrySet()) {
            final BatchTransformHandler handler = new BatchTransformHandler(this);
            clusterMessenger.sendRequestAsync(new TopicTreeBatchedAddRequest(clientId, entry.getValue().build()),
                    entry.getKey(), TopicTreeNodes.class).addCallback(handler);
            futures.add(handler.getFuture());
        }
        return FutureUtils.mergeAll(futures);
    }

    @Override
    public @NotNull ListenableFuture<Void> unsubscribeAll(final @NotNull String clientId, final @NotNull Set<StringPair> topics) {
        final List<ListenableFuture<?>> futures = new ArrayList<>();
        final Map<String, ImmutableList.Builder<StringPair>> byOwner = new HashMap<>();
        for (final StringPair topic : topics) {
            final String segmentKey = segmentKey(topic.getFirst());
            final String owner = getResponsibleNode(segmentKey);
            if (TopicUtils.containsWildcard(segmentKey) || owner == null || isLocal(owner)) {
                futures.add(unsubscribe(clientId, topic.getFirst(), topic.getSecond()));
            } else {
                byOwner.computeIfAbsent(owner, key -> ImmutableList.builder()).add(topic);
            }
        }
        for (final Map.Entry<String, ImmutableList.Builder<StringPair>> entry : byOwner.entrySet()) {
            final BatchSetHandler handler = new BatchSetHandler(this);
            clusterMessenger.sendRequestAsync(new TopicTreeBatchedRemoveRequest(clientId, entry.getValue().build()),
                    entry.getKey(), Void.class).addCallback(handler);
            futures.add(handler.getFuture());
        }
        return FutureUtils.mergeAll(futures);
    }

    private static @NotNull SessionExpiry flagsOf(final byte flags) {
        return SessionExpiry.of((flags & 1) != 0, (flags & 2) != 0, (flags & 4) != 0);
    }

    /** Adds the subscriptions here, one result per subscription in the given order. */
    @Override
    public @NotNull ListenableFuture<ImmutableList<TopicSubscription>> addSubscriptions(final @NotNull String subscriber,
                                                                                       final @NotNull ImmutableList<SubscriptionTarget> subscriptions) {
        final List<ListenableFuture<TopicSubscription>> futures = new ArrayList<>();
        for (final SubscriptionTarget target : subscriptions) {
            futures.add(Futures.transform(addSubscription(subscriber, target.getSubscription(), target.getSharedFlag(), target.getSharedGroup()),
                    ignored -> new TopicSubscription(target.getSubscription(), target.getSubscription().isNoLocal(), target.getSharedGroup()),
                    MoreExecutors.directExecutor()));
        }
        return Futures.transform(Futures.allAsList(futures), ImmutableList::copyOf, MoreExecutors.directExecutor());
    }

    @Override
    public @NotNull ListenableFuture<Void> removeSubscriptions(final @NotNull String subscriber, final @NotNull ImmutableList<StringPair> topics) {
        final List<ListenableFuture<Void>> futures = new ArrayList<>();
        for (final StringPair topic : topics) {
            futures.add(removeSubscription(subscriber, topic.getFirst(), topic.getSecond()));
        }
        return FutureUtils.mergeAll(futures);
    }

    @Override
    public @NotNull ListenableFuture<SplitSubscriptions> getNodesForTopic(final @NotNull String topic) {
        final DelegateForwarder forwarder = new DelegateForwarder(this);
        fetchSubscribers(segmentKey(topic), topic, forwarder);
        return forwarder.getFuture();
    }

    /** Looks the topic up here when this node owns the segment, otherwise asks the owner. */
    public void fetchSubscribers(final @NotNull String segmentKey, final @NotNull String topic, final @NotNull DelegateForwarder forwarder) {
        final String owner = getResponsibleNode(segmentKey);
        if (owner == null || isLocal(owner)) {
            forwarder.getFuture().setFuture(getSubscriptions(topic));
        } else {
            send(segmentKey, topic, forwarder);
        }
    }

    /** Asks the owner of the segment for the topic's subscribers; the answer completes the forwarder. */
    public void send(final @NotNull String segmentKey, final @NotNull String topic, final @NotNull DelegateForwarder forwarder) {
        clusterMessenger.sendRequestAsync(new topictree2.TopicTreeGetRequest(segmentKey, topic),
                getResponsibleNode(segmentKey), SubscriptionSet.class).addCallback(new FutureRequestCallback(forwarder));
    }

    /** Sends the request to the node named by it; the handler gets the answer. */
    public void handleSubscriberFilterRequest(final @NotNull TopicTreeGetSubscriberFilterRequest request,
                                              final @NotNull FutureResponseCallback<TopicTreeSubscriberFilterResult, TopicTreeGetSubscriberFilterRequest> handler) {
        clusterMessenger.sendRequestAsync(request, getResponsibleNode(request.getRequestName()),
                TopicTreeSubscriberFilterResult.class).addCallback(handler);
    }

    public void handleSubscriberTopicRequest(final @NotNull TopicTreeGetSubscriberTopicRequest request,
                                             final @NotNull FutureResponseCallback<TopicTreeSubscriberTopicResult, TopicTreeGetSubscriberTopicRequest> handler) {
        clusterMessenger.sendRequestAsync(request, getResponsibleNode(request.getRequestName()),
                TopicTreeSubscriberTopicResult.class).addCallback(handler);
    }
}
