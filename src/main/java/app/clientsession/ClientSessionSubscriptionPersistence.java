/*
 * Stores each client's subscriptions across cluster nodes and keeps the copies in step. Each
 * client id has a responsible node from the bucket registry; every other node forwards the request
 * there. On that node a call updates the subscription dispatcher, writes the local store on the
 * client's executor lane and bumps the client's clock, then replicates the change through
 * sendRequest with an operation-specific callback factory. Replicas receive these through the
 * apply methods, which compare clocks to ignore, adopt or merge the change. Shared subscriptions
 * are parsed out of the topic, stored with QoS 2 lowered to QoS 1, and announced to the node the
 * client is connected to so it can refresh its shared-subscription state.
 */
package app.clientsession;

import subscription.AllSubscribersRequest;
import subscription.AllSubscribersResponse;
import subscription.ClientSessionSharedSubscriptionGetRequest;
import subscription.ClientSessionSubscriptionAddReplicationRequest;
import subscription.ClientSessionSubscriptionAddRequest;
import subscription.ClientSessionSubscriptionBatchedAddReplicationRequest;
import subscription.ClientSessionSubscriptionBatchedAddRequest;
import subscription.ClientSessionSubscriptionBatchedRemoveReplicationRequest;
import subscription.ClientSessionSubscriptionBatchedRemoveRequest;
import subscription.ClientSessionSubscriptionGetRequest;
import subscription.ClientSessionSubscriptionList;
import subscription.ClientSessionSubscriptionRemoveAllReplicationRequest;
import subscription.ClientSessionSubscriptionRemoveReplicationRequest;
import subscription.ClientSessionSubscriptionRemoveRequest;
import subscription.ClientSessionSubscriptionReplicationRequest;
import subscription.InvalidateSharedSubscriptionCacheRequest;

import callback.CallbackFactory;
import callback.CountdownCallback;
import callback.IterationFailedCallback;

import callbacks.AuthHandler;
import callbacks.AuthValidationHandler;
import callbacks.ConnectValidatingCallback;
import callbacks.ConnectionHandler;
import callbacks.DisconnectValidatingCallback;
import callbacks.PingHandler;
import callbacks.PubackValidatingCallback;
import callbacks.PublishValidatingCallback;
import callbacks.SetPublishHandler;
import callbacks.ShutdownHandler;
import callbacks.SubscribeHandler;
import callbacks.UnsubscribeValidatingCallback;

import cluster4.ClusterManager;
import cluster4.ClusterNodeState;
import cluster4.ResultHolder;

import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Maps;
import com.google.common.util.concurrent.FutureCallback;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.MoreExecutors;
import com.google.common.util.concurrent.SettableFuture;
import com.hivemq.bootstrap.ioc.lazysingleton.LazySingleton;
import com.hivemq.extension.sdk.api.annotations.NotNull;
import com.hivemq.extension.sdk.api.annotations.Nullable;

import chunk.RequestContext;
import scan.ScanResult;
import pagination.Paginator;

import app.metrics2.MetricType;

import qos.Qos;

import disconnect.DisconnectReason;

import app.client.Subscription;

import publish2.ClientRegistry;

import disconnect.ClientDisconnector;

import services.ClusterService2;

import channel.ClientChannelRegistry;

import persistence.ClientSessionPersistence;
import persistence.SubscriptionPersistence;

import app.cluster4.ClusterContext;

import client.ClientRef;
import clock.ClockStore;

import app.futures.FutureUtils;

import config2.ConfigReader;

import app.runtime.ClassRegistry;
import app.runtime.ThrowableHelper;

import app.session.SessionExpiry;
import common.StringPair;

import cluster.sessions.TopicSubscription;

import cluster.tasks.SubscriptionRemovalTask;

import session.ClientSession;

import cluster5.ClusterMessenger;

import request.KeyedRequest;

import app.items.ItemSetHolder;

import bucket.BucketRegistry;

import qualifiers.ClusterQualifier;

import io.netty.channel.Channel;

import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.inject.Inject;

import net.logstash.logback.argument.StructuredArguments;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import matcher.AbstractSubscriptionManager;
import matcher.BucketNodeFilter;
import matcher.EventsResult;
import matcher.ExecutorProvider;
import matcher.IdTracker;
import matcher.MessageHolder;
import matcher.SessionInfo;
import matcher.StringMatcher;
import matcher.SubscriptionFilter;
import matcher.TaskExecutor;

/**
 * Lazily created singleton. bucketRegistry, clusterMessenger and queryLimit are used throughout
 * but are not declared here, so they come from AbstractSubscriptionManager, which receives them in
 * the constructor.
 */
@LazySingleton
public class ClientSessionSubscriptionPersistence extends AbstractSubscriptionManager implements SubscriptionStore2
{
    private final Logger logger = LoggerFactory.getLogger(ClientSessionSubscriptionPersistence.class);

    private final SubscriptionPersistence subscriptionStore;
    /**
     * Subscribes and unsubscribes clients with the dispatcher. Its futures report whether a
     * subscription took effect, and that answer is what addSubscription returns as the subscribed
     * flag.
     */
    private final ClusterService2 subscriptionDispatcher;
    private final SharedSubscriptionManager sharedSubscriptionManager;
    /**
     * Orders two client clocks. isBefore is the only test the merge methods use to choose between
     * ignoring, adopting or merging an incoming change.
     */
    private final ClockStore clockComparator;
    private final ClientChannelRegistry clientChannels;
    /**
     * Runs work on a per-client or per-bucket lane. The int each task lambda receives is passed to
     * the store as the bucket index, so store calls for one client go through the same lane.
     */
    private final TaskExecutor taskExecutor;
    private final ClientSessionPersistence clientSessions;
    private final ClusterManager clusterStateProvider;
    /**
     * registerClient is called with the client's channel each time a shared subscription is
     * invalidated for that client.
     */
    private final ClientRegistry sharedSubscriptionInvalidator;
    /**
     * Drives paging in getAllSubscriptions by calling the supplied fetcher for each bucket with a
     * cursor and a limit.
     */
    private final Paginator scanCoordinator;
    private final ClientDisconnector clientDisconnector;

    /**
     * Handed to SubscriptionRemovalTask in syncClientSessions. It is not used anywhere else in
     * this class.
     */
    private final int bucketCount;
    /**
     * The page limit passed to the paginator, so no single bucket fetch in getAllSubscriptions
     * returns more than this many entries.
     */
    private final int maxChunkSize;
    /**
     * The five factories each build a fresh countdown callback for one replication request type.
     * The pairs are: single add with ConnectValidatingCallback, single remove with
     * PubackValidatingCallback, delete session with DisconnectValidatingCallback, batched add with
     * PublishValidatingCallback, and batched remove with UnsubscribeValidatingCallback.
     */
    private final CallbackFactory<ConnectValidatingCallback> subscribeTopicQueue;
    private final CallbackFactory<PubackValidatingCallback> unsubscribeTopicQueue;
    private final CallbackFactory<DisconnectValidatingCallback> sessionDeleteQueue;
    private final CallbackFactory<PublishValidatingCallback> subscribeTopicsQueue;
    private final CallbackFactory<UnsubscribeValidatingCallback> unsubscribeTopicsQueue;

    /**
     * Per-client clocks keyed by client id. They are incremented on local writes, attached to
     * outgoing replication, and compared or merged against the clocks in incoming replication.
     * Package-visible so tests can inspect them.
     */
    @VisibleForTesting
    final IdTracker<String> vectorClockStore;

    @Inject
    ClientSessionSubscriptionPersistence(
            @NotNull final SubscriptionPersistence subscriptionStore,
            @NotNull final ClusterService2 subscriptionDispatcher,
            @NotNull final ClusterMessenger clusterMessenger,
            @ClusterQualifier @NotNull final BucketRegistry bucketRegistry,
            @NotNull final ClusterContext clusterContext,
            @NotNull final SharedSubscriptionManager sharedSubscriptionManager,
            @NotNull final ClockStore clockComparator,
            @NotNull final ConfigReader configReader,
            @NotNull final ExecutorProvider executorProvider,
            @NotNull final ClientChannelRegistry clientChannels,
            @NotNull final ClientSessionPersistence clientSessions,
            @NotNull final ClusterManager clusterStateProvider,
            @NotNull final ClientRegistry sharedSubscriptionInvalidator,
            @NotNull final Paginator scanCoordinator,
            @NotNull final ClientDisconnector clientDisconnector)
    {
        // The query limit comes from the serializer in the cluster context. It later caps how many
        // key holders queryKeys returns in sendRequest and removeClientSession.
        super(bucketRegistry, clusterMessenger, clusterContext.getSerializer().getQueryLimit());

        this.subscriptionStore = subscriptionStore;
        this.subscriptionDispatcher = subscriptionDispatcher;
        this.sharedSubscriptionManager = sharedSubscriptionManager;
        this.clockComparator = clockComparator;
        this.clientChannels = clientChannels;
        taskExecutor = executorProvider.getTaskExecutor();

        // The clock store implementation depends on whether the cluster context has already
        // started when this singleton is built.
        if (clusterContext.isStarted()) {
            vectorClockStore = new SessionInfo<>();
        } else {
            vectorClockStore = new EventsResult<>();
        }
        // Both values are read once, so a configuration change needs a new instance to take
        // effect.
        bucketCount = configReader.getInt("persistence.bucket.count");
        maxChunkSize = configReader.getInt("persistence.subscriptions.max_chunk_size");
        this.clientSessions = clientSessions;
        this.clusterStateProvider = clusterStateProvider;
        this.sharedSubscriptionInvalidator = sharedSubscriptionInvalidator;
        this.scanCoordinator = scanCoordinator;
        this.clientDisconnector = clientDisconnector;
        // Each lambda captures this instance and the session persistence, so every callback can
        // reach back into the store and the sessions for the request it was built for.
        subscribeTopicQueue = e -> new ConnectValidatingCallback(e, this, clientSessions);
        unsubscribeTopicQueue = e -> new PubackValidatingCallback(e, this, clientSessions);
        sessionDeleteQueue = e -> new DisconnectValidatingCallback(e, this, clientSessions);
        subscribeTopicsQueue = e -> new PublishValidatingCallback(e, this, clientSessions);
        unsubscribeTopicsQueue = e -> new UnsubscribeValidatingCallback(e, this, clientSessions);
    }

    /**
     * Returns the client's subscriptions as an ItemSetHolder. It reads the local store when this
     * node is responsible for the client and otherwise asks the responsible node.
     */
    @Override
    public ListenableFuture<ItemSetHolder> getClientSession(@NotNull final String clientId)
    {
        // Any exception, including the NullPointerException from checkNotNull, becomes a failed
        // future instead of being thrown to the caller. Most public methods here follow the same
        // pattern.
        try {
            Preconditions.checkNotNull(clientId, "Client id must not be null");

            // The request object is built before the ownership check, so it is created even on the
            // local path, where it goes unused.
            final ClientSessionSubscriptionGetRequest getRequest = new ClientSessionSubscriptionGetRequest(clientId);
            final String ownerNode = bucketRegistry.getResponsibleNode(clientId);
            if (ownerNode.equals(clusterMessenger.getClusterName())) {
                // The local read runs on the client's lane, so it does not overlap with queued
                // adds or removes for the same client.
                return taskExecutor.submit(clientId,
                        e -> new ItemSetHolder(subscriptionStore.getSubscriptions(clientId)),
                        MetricType.GET_CLIENT_SESSION.getName());
            }

            // AuthHandler is built from the bucket registry and receives the remote result. What
            // it does on failure is decided by that class.
            return clusterMessenger
                    .sendRequestAsync(getRequest, ownerNode, ItemSetHolder.class)
                    .withCallback(new AuthHandler(bucketRegistry));
        } catch (Throwable throwable) {
            return Futures.immediateFailedFuture(throwable);
        }
    }

    /**
     * Returns one page of subscriptions held by the named node, keyed by client id.
     */
    @Override
    @NotNull
    public ListenableFuture<ScanResult<Map<String, Set<Subscription>>>> getNodeSubscriptions(
            @NotNull final String ownerNodeId,
            @NotNull final RequestContext requestContext)
    {
        Preconditions.checkNotNull(ownerNodeId, "Node must not be null");
        Preconditions.checkNotNull(requestContext, "Cursor must not be null");
        // Any iteration type other than PARALLEL fails the precondition; the exception reaches the
        // caller because this method has no try block.
        Preconditions.checkArgument(requestContext.getIterationType() == RequestContext.IterationType.PARALLEL,
                "Other iteration types than PARALLEL are untested");

        final AllSubscribersRequest request = new AllSubscribersRequest(ownerNodeId, requestContext);
        if (clusterMessenger.getClusterName().equals(ownerNodeId)) {
            // Asking about this node skips the network and pages the local store directly.
            return getAllSubscriptions(requestContext);
        } else {
            return Futures.transform(clusterMessenger
                            .sendRequestAsync(request, ownerNodeId, AllSubscribersResponse.class)
                            .withCallback(new IterationFailedCallback<>()),
                    response -> {
                        // A null response throws inside the transform function, so the returned
                        // future fails instead of yielding an empty result.
                        Preconditions.checkNotNull(response, "all subscriptions response cannot be null");
                        return new ScanResult<>(response.getSubscriptions());
                    }, MoreExecutors.directExecutor());
        }
    }

    /**
     * Pages over all local buckets of the store.
     */
    @Override
    @NotNull
    public ListenableFuture<ScanResult<Map<String, Set<Subscription>>>> getAllSubscriptions(
            @NotNull final RequestContext requestContext)
    {
        // For each bucket the paginator asks for, the page is read on that bucket's lane. A new
        // BucketNodeFilter bound to this node's name is built on every call and filters the page.
        // The cursor and limit from the paginator are passed through unchanged.
        return scanCoordinator.paginate(
                requestContext,
                maxChunkSize,
                (bucket, cursor, limit) -> taskExecutor.submitToBucket(
                        bucket,
                        e -> subscriptionStore.getSubscriptionsPage(
                                new BucketNodeFilter(bucketRegistry, clusterMessenger.getClusterName()),
                                e, cursor, limit).getSessions(),
                        MetricType.GET_ALL_SUBSCRIPTIONS.getName()));
    }

    /**
     * Adds one subscription for a client. The responsible node updates the dispatcher and the
     * store, replicates the change, and for a shared subscription notifies the node the client is
     * connected to.
     */
    @Override
    @NotNull
    public ListenableFuture<TopicSubscription> addSubscription(
            @NotNull final String clientId,
            @NotNull final Subscription requestedSubscription)
    {
        try {
            Preconditions.checkNotNull(clientId, "Client id must not be null");
            Preconditions.checkNotNull(requestedSubscription, "Topic must not be null");

            final String ownerNode = getOwnerNode(clientId);
            final String ownNode = clusterMessenger.getClusterName();
            // One timestamp is taken per call and used for the forwarded request, the store write
            // and the replication. Replicas therefore compare the same value the owner stored.
            final long timestamp = System.currentTimeMillis();

            // When this node is not responsible, the request is forwarded with the same timestamp.
            // ConnectionHandler receives a reference to this instance so it can act on the
            // outcome.
            if (!ownerNode.equals(ownNode)) {
                if (logger.isTraceEnabled()) {
                    logger.trace("Send client session subscription ADD to {}", ownerNode);
                }
                final ClientSessionSubscriptionAddRequest addRequest =
                        new ClientSessionSubscriptionAddRequest(timestamp, clientId, requestedSubscription);

                return clusterMessenger.sendRequestAsync(addRequest, ownerNode, TopicSubscription.class)
                        .withCallback(new ConnectionHandler(this));
            }
            // For shared subscriptions QoS 2 is lowered to QoS 1, so the stored, replicated and
            // returned subscription all carry QoS 1.
            final Subscription subscription = lowerSharedQos(requestedSubscription);

            // With no session found, the call ends with a null result, and nothing is subscribed,
            // stored or replicated.
            final ClientSession clientSession = clientSessions.findClientSession(clientId, true, false);
            if (clientSession == null) {
                return Futures.immediateFuture(null);
            }

            // A null result means the topic is not a shared subscription. Otherwise the ref splits
            // out the group and the inner topic.
            final SharedSubscriptionManager.SharedSubscriptionRef sharedSubscriptionRef =
                    SharedSubscriptionManager.parseSharedSubscription(subscription.getTopic());
            final ListenableFuture<Boolean> connectionAttemptFuture;
            if (sharedSubscriptionRef == null) {
                // Plain subscription: subscribed with the shared flag false and no group, and the
                // dispatcher result is reduced to its isSubscribed flag.
                connectionAttemptFuture = Futures.transformAsync(subscriptionDispatcher.subscribe(clientId,
                        subscription,
                        SessionExpiry.of(
                                false,
                                subscription.isRetainAsPublished(),
                                subscription.isNoLocal()),
                                null),
                        e -> Futures.immediateFuture(e.isSubscribed()), MoreExecutors.directExecutor());
                Futures.immediateFuture(null);
            } else {
                // A shared subscription whose inner topic is empty disconnects the client and ends
                // with a null result. No dispatcher call, store write or replication happens.
                if (sharedSubscriptionRef.getTopic().isEmpty()) {
                    disconnectOnEmptyTopic(clientId);

                    return Futures.immediateFuture(null);
                }
                // The dispatcher receives the inner topic, while the store receives the full topic
                // string. The other fields are copied from the lowered subscription, so the QoS is
                // at most 1.
                final Subscription actualSubscription = new Subscription(
                        sharedSubscriptionRef.getTopic(),
                        subscription.getQos(),
                        subscription.isNoLocal(),
                        subscription.isRetainAsPublished(),
                        subscription.getRetainHandling(),
                        subscription.getSubscriptionIdentifier());
                // Shared subscription: subscribed under its group with the shared flag true. A
                // null dispatcher result is read as not subscribed.
                connectionAttemptFuture = Futures.transformAsync(subscriptionDispatcher.subscribe(clientId,
                        actualSubscription,
                        SessionExpiry.of(
                                true,
                                subscription.isRetainAsPublished(),
                                subscription.isNoLocal()),
                                sharedSubscriptionRef.getGroup()),
                        e -> Futures.immediateFuture(e == null ? false : e.isSubscribed()),
                        MoreExecutors.directExecutor());
            }

            // Store write and clock increment run together on the client's lane, so the clock
            // returned is the one that covers this write. That clock is what replication carries.
            final ListenableFuture<ClientRef> addFuture = taskExecutor.submit(clientId, e -> {
                subscriptionStore.add(clientId, subscription, timestamp, e);
                return vectorClockStore.increment(clientId, ownNode);
            }, MetricType.ADD_SUBSCRIPTION.getName());
            // Replication starts only after the local write succeeds. A failure here is only
            // logged and does not affect the future returned to the caller.
            FutureUtils.addCallback(addFuture, new FutureCallback<>() {
                @Override
                public void onSuccess(@NotNull final ClientRef vectorClock)
                {
                    replicateAddSubscription(timestamp, vectorClock, clientId, subscription);
                    // For a shared subscription, the connected node is sent the same inner-topic
                    // target the dispatcher received, with the group attached.
                    if (sharedSubscriptionRef != null) {
                        final Subscription actualSubscription = new Subscription(
                                sharedSubscriptionRef.getTopic(),
                                subscription.getQos(),
                                subscription.isNoLocal(),
                                subscription.isRetainAsPublished(),
                                subscription.getRetainHandling(),
                                subscription.getSubscriptionIdentifier());
                        final SubscriptionTarget subscriptionTarget = new SubscriptionTarget(
                                actualSubscription,
                                SessionExpiry.createFlags(
                                        true,
                                        subscription.isRetainAsPublished(),
                                        subscription.isNoLocal()),
                                        sharedSubscriptionRef.getGroup());
                        addSubscriptionsToNode(clientId,
                                ImmutableSet.of(subscriptionTarget),
                                clientSession.getConnectedNode());
                    }
                }

                @Override
                public void onFailure(@NotNull final Throwable throwable)
                {
                    ThrowableHelper.logError("Exception at subscription replication", throwable);
                }
            });

            // Waits for both the store write and the dispatcher. Only the dispatcher future is
            // read, so a failed store write alone still yields a result, while a failed dispatcher
            // call fails the returned future. The group is null for plain subscriptions.
            return Futures.whenAllComplete(addFuture, connectionAttemptFuture)
                    .call(() -> new TopicSubscription(
                                    subscription,
                                    connectionAttemptFuture.get(),
                                    sharedSubscriptionRef == null ? null : sharedSubscriptionRef.getGroup()),
                            MoreExecutors.directExecutor());
        } catch (Throwable throwable) {
            return Futures.immediateFailedFuture(throwable);
        }
    }

    /**
     * Checks the arguments and hands the set to addBatchedSubscriptions. Any exception from either
     * becomes a failed future.
     */
    @Override
    public ListenableFuture<ImmutableList<TopicSubscription>> addSubscriptions(
            @NotNull final String clientId,
            @NotNull final ImmutableSet<Subscription> subscriptions)
    {
        try {
            Preconditions.checkNotNull(clientId, "Client id must not be null");
            Preconditions.checkNotNull(subscriptions, "Topics must not be null");

            return addBatchedSubscriptions(clientId, subscriptions);
        } catch (final Throwable throwable) {
            return Futures.immediateFailedFuture(throwable);
        }
    }

    /**
     * Checks the arguments and hands the topic strings to removeBatchedSubscriptions. Any
     * exception from either becomes a failed future.
     */
    @Override
    public ListenableFuture<Void> removeSubscriptions(@NotNull final String clientId,
                                                      @NotNull final ImmutableSet<String> subscriptions)
    {
        try {
            Preconditions.checkNotNull(clientId, "Client id must not be null");
            Preconditions.checkNotNull(subscriptions, "Topics must not be null");

            return removeBatchedSubscriptions(clientId, subscriptions);
        } catch (final Throwable throwable) {
            return Futures.immediateFailedFuture(throwable);
        }
    }

    /**
     * Removes one topic for a client. It follows the same shape as addSubscription: forward when
     * not responsible, otherwise unsubscribe, write the store on the lane, then replicate.
     */
    @Override
    public ListenableFuture<Void> removeSubscription(
            @NotNull final String clientId,
            @NotNull final String topic)
    {
        try {
            Preconditions.checkNotNull(clientId, "Client id must not be null");
            Preconditions.checkNotNull(topic, "Topic must not be null");

            final String ownerNode = getOwnerNode(clientId);
            final String ownNode = clusterMessenger.getClusterName();
            final long timestamp = System.currentTimeMillis();

            if (!ownerNode.equals(ownNode)) {
                if (logger.isTraceEnabled()) {
                    logger.trace("Send client session subscription REMOVE TOPIC to {}", ownerNode);
                }
                final ClientSessionSubscriptionRemoveRequest removeRequest =
                        new ClientSessionSubscriptionRemoveRequest(timestamp, clientId, topic);

                // ShutdownHandler receives this instance and handles the response from the
                // responsible node.
                return clusterMessenger.sendRequestAsync(removeRequest, ownerNode, Void.class)
                        .withCallback(new ShutdownHandler(this));
            }

            final SharedSubscriptionManager.SharedSubscriptionRef sharedSubscriptionRef =
                    SharedSubscriptionManager.parseSharedSubscription(topic);
            final ListenableFuture<?> removeSubscriptionFuture;
            if (sharedSubscriptionRef == null) {
                // For a plain topic the dispatcher unsubscribes with a null group. A shared topic
                // uses its inner topic and its group.
                removeSubscriptionFuture = subscriptionDispatcher.unsubscribe(clientId, topic, null);
            } else {
                // An empty inner topic disconnects the client and ends with a null result. The
                // store is left unchanged.
                if (sharedSubscriptionRef.getTopic().isEmpty()) {
                    disconnectOnEmptyTopic(clientId);

                    return Futures.immediateFuture(null);
                }
                removeSubscriptionFuture = subscriptionDispatcher.unsubscribe(clientId,
                        sharedSubscriptionRef.getTopic(),
                        sharedSubscriptionRef.getGroup());
            }

            // The store is keyed by the full topic string as given, shared prefix included, which
            // matches how addSubscription stored it.
            final ListenableFuture<ClientRef> removeFuture = taskExecutor.submit(clientId, e -> {
                subscriptionStore.remove(clientId, topic, timestamp, e);
                return vectorClockStore.increment(clientId, ownNode);
            }, MetricType.REMOVE_TOPIC.getName());
            FutureUtils.addCallback(removeFuture, new FutureCallback<>() {
                @Override
                public void onSuccess(@NotNull final ClientRef vectorClock)
                {
                    // Replication carries only the topic, wrapped in a Subscription by fromTopic.
                    // Replicas remove by that topic in mergeSubscription.
                    replicateRemoveSubscription(timestamp, vectorClock, clientId, Subscription.fromTopic(topic));
                }

                @Override
                public void onFailure(@NotNull final Throwable throwable)
                {
                    ThrowableHelper.logError("Exception at subscription replication", throwable);
                }
            });

            // The result is the dispatcher's value cast to Void. A failed store write alone does
            // not fail the returned future.
            return Futures.whenAllComplete(removeFuture, removeSubscriptionFuture)
                    .call(() -> (Void) removeSubscriptionFuture.get(), MoreExecutors.directExecutor());
        } catch (Throwable throwable) {
            return Futures.immediateFailedFuture(throwable);
        }
    }

    /**
     * Removes every subscription of a client. Unlike add and remove, there is no ownership check,
     * so it acts on whichever node it is called on.
     */
    @Override
    public ListenableFuture<Void> clearSubscriptions(@NotNull final String clientId)
    {
        try {
            Preconditions.checkNotNull(clientId, "Client id must not be null");

            final String ownNode = clusterMessenger.getClusterName();
            final long timestamp = System.currentTimeMillis();

            // unsubscribe
            final Set<Subscription> subscriptions = subscriptionStore.getSubscriptions(clientId);
            // A set of topic and group pairs. Subscriptions that resolve to the same pair are
            // unsubscribed only once.
            final Set<StringPair> subscriptionsSet = new HashSet<>();
            for (final Subscription subscription : subscriptions) {
                final SharedSubscriptionManager.SharedSubscriptionRef sharedSubscriptionRef =
                        SharedSubscriptionManager.parseSharedSubscription(subscription.getTopic());
                if (sharedSubscriptionRef == null) {
                    subscriptionsSet.add(new StringPair(subscription.getTopic(), null));
                } else {
                    subscriptionsSet.add(new StringPair(sharedSubscriptionRef.getTopic(), sharedSubscriptionRef.getGroup()));
                }
            }
            // Zero or one pair uses the single unsubscribe, and its future is not kept. Two or
            // more pairs go through one unsubscribeAll, whose failure is only logged. For example,
            // two plain topics give two pairs with null groups and one unsubscribeAll call.
            if (subscriptionsSet.size() <= 1) {
                for (final StringPair sharedTopic : subscriptionsSet) {
                    subscriptionDispatcher.unsubscribe(clientId, sharedTopic.getFirst(), sharedTopic.getSecond());
                }
            } else {
                FutureUtils.logFailure(subscriptionDispatcher.unsubscribeAll(clientId, subscriptionsSet));
            }

            // Clearing the store and bumping the clock run together on the lane, so the delete
            // replication carries a clock that covers the clear.
            final ListenableFuture<ClientRef> deleteFuture = taskExecutor.submit(clientId, e -> {
                subscriptionStore.clear(clientId, timestamp, e);
                return vectorClockStore.increment(clientId, ownNode);
            }, MetricType.CLEAR_SUBSCRIPTIONS.getName());

            // Unlike add and remove, the returned future completes only when replication
            // completes, and it fails when the local clear fails.
            final SettableFuture<Void> finalFuture = SettableFuture.create();
            FutureUtils.addCallback(deleteFuture, new FutureCallback<>() {
                @Override
                public void onSuccess(final ClientRef vectorClock)
                {
                    final ListenableFuture<Void> replicateFuture = replicateDeleteSession(timestamp, vectorClock, clientId);
                    finalFuture.setFuture(replicateFuture);
                }

                @Override
                public void onFailure(@NotNull final Throwable throwable)
                {
                    finalFuture.setException(throwable);
                }
            });

            return finalFuture;
        } catch (Throwable throwable) {
            return Futures.immediateFailedFuture(throwable);
        }
    }

    /**
     * Clears the local store at the current time. It does not change the clock, does not replicate
     * and does not unsubscribe from the dispatcher.
     */
    @Override
    public ListenableFuture<Void> purgeSubscriptions(@NotNull final String clientId)
    {
        return taskExecutor.submit(clientId, e -> {
            subscriptionStore.clear(clientId, System.currentTimeMillis(), e);
            return null;
        }, MetricType.PURGE_SUBSCRIPTIONS.getName());
    }

    /**
     * Batched variant of addSubscription. On the owner, one shared entry with an empty topic
     * aborts the whole batch: the client is disconnected, null is returned, and nothing is
     * subscribed or stored. Shared entries are kept with QoS 2 lowered to QoS 1.
     */
    private ListenableFuture<ImmutableList<TopicSubscription>> addBatchedSubscriptions(
            @NotNull final String clientId,
            @NotNull final ImmutableSet<Subscription> requestedSubscriptions)
    {
        // A single timestamp serves the forwarded request, the addAll call and the replication.
        final String ownerNode = getOwnerNode(clientId);
        final String ownNode = clusterMessenger.getClusterName();
        final long timestamp = System.currentTimeMillis();

        if (!ownerNode.equals(ownNode)) {
            if (logger.isTraceEnabled()) {
                logger.trace("Send client session subscription BATCHED ADD to {}", ownerNode);
            }
            final ClientSessionSubscriptionBatchedAddRequest batchedAddRequest =
                    new ClientSessionSubscriptionBatchedAddRequest(timestamp, clientId, requestedSubscriptions);

            // The remote node answers with a subscription list, and the list is unwrapped into the
            // TopicSubscription values.
            return Futures.transformAsync(
                    clusterMessenger
                            .sendRequestAsync(batchedAddRequest, ownerNode, ClientSessionSubscriptionList.class)
                            .withCallback(new SubscribeHandler(this)),
                    l -> Futures.immediateFuture(l.getSubscriptions()),
                    MoreExecutors.directExecutor());
        }
        final ImmutableSet<Subscription> subscriptions = requestedSubscriptions.stream()
                .map(ClientSessionSubscriptionPersistence::lowerSharedQos)
                .collect(ImmutableSet.toImmutableSet());

        // With no session found, the call ends with a null result before any target is built.
        final ClientSession clientSession = clientSessions.findClientSession(clientId, true, false);
        if (clientSession == null) {
            return Futures.immediateFuture(null);
        }

        // builder collects only shared targets, which are announced to the connected node.
        // subscriptionTargets collects every target, which goes to the dispatcher.
        final ImmutableSet.Builder<SubscriptionTarget> builder = new ImmutableSet.Builder<>();
        final Set<SubscriptionTarget> subscriptionTargets = new HashSet<>();
        for (final Subscription subscription : subscriptions) {
            final SharedSubscriptionManager.SharedSubscriptionRef sharedSubscriptionRef =
                    SharedSubscriptionManager.parseSharedSubscription(subscription.getTopic());
            if (sharedSubscriptionRef == null) {
                // A plain subscription goes to the dispatcher unchanged, with the shared flag
                // false and no group.
                subscriptionTargets.add(new SubscriptionTarget(subscription,
                        SessionExpiry.createFlags(
                                false,
                                subscription.isRetainAsPublished(),
                                subscription.isNoLocal()),
                                null));
            } else {
                if (sharedSubscriptionRef.getTopic().isEmpty()) {
                    disconnectOnEmptyTopic(clientId);

                    return Futures.immediateFuture(null);
                }
                // A shared target carries the inner topic and the group, like the single-add path.
                final SubscriptionTarget subscriptionTarget = new SubscriptionTarget(
                        new Subscription(
                                sharedSubscriptionRef.getTopic(),
                                subscription.getQos(),
                                subscription.isNoLocal(),
                                subscription.isRetainAsPublished(),
                                subscription.getRetainHandling(),
                                subscription.getSubscriptionIdentifier()),
                        SessionExpiry.createFlags(
                                true,
                                subscription.isRetainAsPublished(),
                                subscription.isNoLocal()),
                        sharedSubscriptionRef.getGroup());
                builder.add(subscriptionTarget);
                subscriptionTargets.add(subscriptionTarget);
            }
        }
        // Started before the store write; the two run concurrently.
        final ListenableFuture<?> subscribeFuture =
                subscriptionDispatcher.subscribeAll(clientId, subscriptionTargets);
        // The store gets the lowered subscriptions with their full topic strings, not the
        // inner-topic targets.
        final ListenableFuture<ClientRef> addFuture = taskExecutor.submit(clientId, e -> {
            subscriptionStore.addAll(clientId, subscriptions, timestamp, e);
            return vectorClockStore.increment(clientId, ownNode);
        }, MetricType.ADD_BATCHED_SUBSCRIPTIONS.getName());
        FutureUtils.addCallback(addFuture, new FutureCallback<>() {
            @Override
            public void onSuccess(@NotNull final ClientRef vectorClock)
            {
                replicateAddSubscriptions(timestamp, vectorClock, clientId, subscriptions);
                // Called after every successful write, even without shared targets. An empty set
                // completes at once in sendSubscriptions without a network call.
                addSubscriptionsToNode(clientId,
                        builder.build(),
                        clientSession.getConnectedNode());
            }

            @Override
            public void onFailure(@NotNull final Throwable throwable)
            {
                ThrowableHelper.logError("Exception at subscription replication", throwable);
            }
        });

        // The result is the dispatcher's value cast to a list of TopicSubscription. As in
        // addSubscription, only a dispatcher failure fails it.
        return Futures.whenAllComplete(addFuture, subscribeFuture)
                .call(() -> (ImmutableList<TopicSubscription>) subscribeFuture.get(), MoreExecutors.directExecutor());

    }

    /**
     * Tells the client's connected node to refresh its shared-subscription state for these
     * targets. The AuthValidationHandler supplies the future that is returned.
     */
    @NotNull
    @Override
    public ListenableFuture<Void> addSubscriptionsToNode(
            @NotNull final String clientId,
            @NotNull final ImmutableSet<SubscriptionTarget> subscriptions,
            @NotNull final String connectedNode)
    {
        Preconditions.checkNotNull(clientId, "Client id must never be null");
        Preconditions.checkNotNull(subscriptions, "Subscriptions must never be null");
        Preconditions.checkNotNull(connectedNode, "Connected node must never be null");

        final InvalidateSharedSubscriptionCacheRequest request =
                new InvalidateSharedSubscriptionCacheRequest(clientId, subscriptions);
        final AuthValidationHandler authValidationHandler = new AuthValidationHandler(this);

        return sendSubscriptions(request, connectedNode, authValidationHandler);
    }

    /**
     * Sends an invalidation request, or finishes early without one. Either way the handler's
     * result future, or the messenger's future, is returned.
     */
    @NotNull
    public ListenableFuture<Void> sendSubscriptions(
            @NotNull final InvalidateSharedSubscriptionCacheRequest request,
            @NotNull final String connectedNode,
            @NotNull final AuthValidationHandler authValidationHandler)
    {
        // The request prefix is used as the client id for the session lookup.
        final ClientSession clientSession = clientSessions.findClientSession(request.getPrefix(), true, false);
        // && binds tighter than ||, so this returns early when a session exists without clean
        // start, or when there are no entries. For example, a clean-start session with two targets
        // goes on to the send, while any request with zero entries stops here.
        if (clientSession != null && !clientSession.isCleanStart() || request.getEntries().isEmpty()) {
            authValidationHandler.getResultFuture().set(null);
            return authValidationHandler.getResultFuture();
        }

        // A connected node the messenger holds no key for is not contacted, and the future
        // completes with null.
        if (!clusterMessenger.hasKey(connectedNode)) {
            authValidationHandler.getResultFuture().set(null);
            return authValidationHandler.getResultFuture();
        }

        return clusterMessenger
                .sendRequestAsync(request, connectedNode, Void.class)
                .withCallback(authValidationHandler);
    }

    /**
     * Applies an invalidation on the node that holds the client's channel. Nothing happens when
     * the channel is absent here or inactive.
     */
    @Override
    public void invalidateSharedSubscriptions(
            @NotNull final String clientId,
            @NotNull final ImmutableSet<SubscriptionTarget> subscriptions)
    {
        Preconditions.checkNotNull(clientId, "Client id must never be null");
        Preconditions.checkNotNull(subscriptions, "Subscriptions must never be null");

        final Channel channel = clientChannels.getChannel(clientId);
        if (channel != null && channel.isActive()) {
            for (final SubscriptionTarget subscription : subscriptions) {
                final Subscription actualSubscription = subscription.getSubscription();
                // The filter is the group, a slash, and the inner topic, in that order. The same
                // string is used for the shards and for the subscriber invalidation.
                final String sharedTopicFilter =  subscription.getSharedGroup() + "/" + actualSubscription.getTopic();
                sharedSubscriptionManager.addShards(channel, clientId, sharedTopicFilter);
                // Runs once per target, so a batch with several targets invalidates the client's
                // subscriptions and re-registers the client several times.
                sharedSubscriptionManager.invalidateSubscriptions(clientId);
                sharedSubscriptionManager.invalidateSubscribers(sharedTopicFilter);
                sharedSubscriptionInvalidator.registerClient(clientId, channel);
                if (logger.isTraceEnabled()) {
                    logger.trace("Invalidated cache and polled for shared subscription '{}' and client '{}'",
                            sharedTopicFilter, StructuredArguments.value("clientId", clientId));
                }
            }
        }
    }

    /**
     * Batched removal on the responsible node. Topics are split into topic and group pairs for the
     * dispatcher, while the store removes by the original strings.
     */
    private ListenableFuture<Void> removeBatchedSubscriptions(
            @NotNull final String clientId,
            @NotNull final ImmutableSet<String> subscriptions)
    {
        final String ownerNode = getOwnerNode(clientId);
        final String ownNode = clusterMessenger.getClusterName();
        final long timestamp = System.currentTimeMillis();

        if (!ownerNode.equals(ownNode)) {
            if (logger.isTraceEnabled()) {
                logger.trace("Send client session subscription BATCHED REMOVE to {}", ownerNode);
            }

            final ClientSessionSubscriptionBatchedRemoveRequest batchedUnsubscribeRequest =
                    new ClientSessionSubscriptionBatchedRemoveRequest(timestamp, clientId, subscriptions);

            // PingHandler receives this instance and handles the responsible node's answer to the
            // forwarded batch.
            return clusterMessenger.sendRequestAsync(batchedUnsubscribeRequest, ownerNode, Void.class)
                    .withCallback(new PingHandler(this));
        }

        final ImmutableSet.Builder<StringPair> builder = new ImmutableSet.Builder<>();
        for (final String topic : subscriptions) {
            final SharedSubscriptionManager.SharedSubscriptionRef sharedSubscriptionRef =
                    SharedSubscriptionManager.parseSharedSubscription(topic);
            if (sharedSubscriptionRef == null) {
                builder.add(new StringPair(topic, null));
            } else {
                // A shared topic becomes its inner topic and its group. A plain topic keeps its
                // string with a null group.
                builder.add(new StringPair(sharedSubscriptionRef.getTopic(), sharedSubscriptionRef.getGroup()));
            }
        }
        final ImmutableSet<StringPair> sharedTopics = builder.build();
        final ListenableFuture<?> unsubscribeFuture =
                subscriptionDispatcher.unsubscribeAll(clientId, sharedTopics);

        final ListenableFuture<ClientRef> removeFuture = taskExecutor.submit(clientId, e -> {
            subscriptionStore.removeAll(clientId, subscriptions, timestamp, e);
            return vectorClockStore.increment(clientId, ownNode);
        }, MetricType.REMOVE_BATCHED_SUBSCRIPTIONS.getName());
        // finalFuture is set before replication starts, so the caller does not wait for
        // replication, and a failed replication does not fail the call.
        final SettableFuture<Void> finalFuture = SettableFuture.create();
        FutureUtils.addCallback(removeFuture, new FutureCallback<>() {
            @Override
            public void onSuccess(@NotNull final ClientRef vectorClock)
            {
                finalFuture.set(null);
                replicateRemoveSubscriptions(timestamp, vectorClock, clientId, subscriptions);
            }

            @Override
            public void onFailure(@NotNull final Throwable throwable)
            {
                finalFuture.setException(throwable);
            }
        });

        // The returned future depends on both the store write and the dispatcher.
        return FutureUtils.combine(finalFuture, unsubscribeFuture);
    }

    /**
     * Handles a shared subscription with an empty inner topic. If the client's channel is on this
     * node, the disconnect runs on that channel's event loop with reason TOPIC_FILTER_INVALID;
     * otherwise the event is only logged at debug level.
     */
    private void disconnectOnEmptyTopic(@NotNull final String clientId)
    {
        final Channel channel = clientChannels.getChannel(clientId);
        if (channel != null) {
            channel.eventLoop().execute(()
                    -> clientDisconnector.disconnect(channel,
                    "A client (ID: {}, IP: {}) sent a shared subscription with an empty topic. Disconnecting client.",
                    "Sent shared subscription with empty topic",
                    DisconnectReason.TOPIC_FILTER_INVALID,
                    "Shared subscription with empty topic."));
        } else {
            logger.debug("Client {} sent a shared subscription with empty topic.",
                    StructuredArguments.value("clientId", clientId));
        }
    }

    /**
     * The five replicate methods each pack the timestamp, the writer's clock and the client id,
     * plus any payload, into their request type. They pass it to sendRequest with the matching
     * callback factory.
     */
    @Override
    public ListenableFuture<Void> replicateAddSubscription(
            final long timestamp,
            final ClientRef clientRef,
            final String clientId,
            final Subscription subscription)
    {
        final ClientSessionSubscriptionAddReplicationRequest request =
                new ClientSessionSubscriptionAddReplicationRequest(
                        timestamp, clientRef, clientId, subscription);
        return sendRequest(request, subscribeTopicQueue);
    }

    @Override
    public ListenableFuture<Void> replicateAddSubscriptions(
            final long timestamp,
            final ClientRef clientRef,
            final String clientId,
            final ImmutableSet<Subscription> subscriptions)
    {
        final ClientSessionSubscriptionBatchedAddReplicationRequest request =
                new ClientSessionSubscriptionBatchedAddReplicationRequest(
                        timestamp, clientRef, clientId, subscriptions);
        // The batched add uses the factory that builds PublishValidatingCallback.
        return sendRequest(request, subscribeTopicsQueue);
    }

    @Override
    public ListenableFuture<Void> replicateRemoveSubscription(
            final long timestamp,
            final ClientRef clientRef,
            final String clientId,
            final Subscription subscription)
    {
        final ClientSessionSubscriptionRemoveReplicationRequest request =
                new ClientSessionSubscriptionRemoveReplicationRequest(
                        timestamp, clientRef, clientId, subscription);
        // A single removal carries a Subscription, but replicas read only its topic.
        return sendRequest(request, unsubscribeTopicQueue);
    }

    @Override
    public ListenableFuture<Void> replicateRemoveSubscriptions(
            final long timestamp,
            final ClientRef clientRef,
            final String clientId,
            final ImmutableSet<String> subscriptions)
    {
        final ClientSessionSubscriptionBatchedRemoveReplicationRequest request =
                new ClientSessionSubscriptionBatchedRemoveReplicationRequest(
                        timestamp, clientRef, clientId, subscriptions);
        return sendRequest(request, unsubscribeTopicsQueue);
    }

    @Override
    public ListenableFuture<Void> replicateDeleteSession(
            final long timestamp,
            final ClientRef clientRef,
            final String clientId)
    {
        final ClientSessionSubscriptionRemoveAllReplicationRequest request =
                new ClientSessionSubscriptionRemoveAllReplicationRequest(
                        timestamp, clientRef, clientId);
        // Delete-session replication has no payload; replicas treat it as a clear through
        // applyDeleteSession.
        return sendRequest(request, sessionDeleteQueue);
    }

    /**
     * Chooses the replication targets and sends the request to all of them. The targets are the
     * other key holders for the request's id, up to queryLimit, plus possibly the client's
     * connected node.
     */
    @Override
    @NotNull
    public <RQ extends KeyedRequest, C extends CountdownCallback<RQ, C>>
    ListenableFuture<Void> sendRequest(
            @NotNull final RQ request,
            @NotNull final CallbackFactory<C> callbackFactory)
    {
        try {
            final Set<String> nodes =
                    clusterMessenger.queryKeys(request.getRequestName(), queryLimit);
            // queryKeys names every holder of the id, this node included, which needs no copy.
            nodes.remove(clusterMessenger.getClusterName());

            final ClientSession clientSession = clientSessions.getClientSession(request.getRequestName());
            // For a clean-start session, the connected node is added when it is not the
            // responsible node and the bucket registry lists it. For example, with holders B and
            // C, this node A, and the client on D, the request goes to B, C and D. If D is the
            // responsible node, it goes only to B and C.
            if (clientSession != null && clientSession.isCleanStart()) {
                final String connectedNode = clientSession.getConnectedNode();
                if (!connectedNode.equals(bucketRegistry.getResponsibleNode(request.getRequestName())) &&
                        bucketRegistry.getNodes().contains(connectedNode)) {
                    nodes.add(connectedNode);
                }
            }

            return sendRequestToNodes(request, callbackFactory, nodes);
        } catch (Throwable throwable) {
            return Futures.immediateFailedFuture(throwable);
        }
    }

    /**
     * Reads the client's subscriptions from the local store on the calling thread, without going
     * through the executor.
     */
    @Override
    public ItemSetHolder createClientSession(@NotNull final String clientId)
    {
        return new ItemSetHolder(subscriptionStore.getSubscriptions(clientId));
    }

    /**
     * Applies a replicated single add on the client's lane through mergeSubscription with
     * deleteSession false. A null subscription is accepted by the signature.
     */
    @Override
    public ListenableFuture<Void> applySubscription(
            @NotNull final String clientId,
            @Nullable final Subscription subscription,
            @NotNull final ClientRef clientRef,
            final long timestamp)
    {
        try {
            Preconditions.checkNotNull(clientId, "Client id must not be null");
            Preconditions.checkNotNull(clientRef, "Vector clock must not be null");

            return taskExecutor.submit(clientId, e -> {
                mergeSubscription(clientId, subscription, clientRef, timestamp, false, e);
                return null;
            }, MetricType.APPLY_SUBSCRIPTION.getName());
        } catch (Throwable throwable) {
            return Futures.immediateFailedFuture(throwable);
        }
    }

    /**
     * Applies a replicated batched add through mergeSubscriptions, which adds the set without
     * clearing what is stored.
     */
    @Override
    public ListenableFuture<Void> applySubscriptions(
            @NotNull final String clientId,
            @NotNull final ImmutableSet<Subscription> subscriptions,
            @NotNull final ClientRef clientRef,
            final long timestamp)
    {
        try {
            Preconditions.checkNotNull(clientId, "Client id must not be null");
            Preconditions.checkNotNull(clientRef, "Vector clock must not be null");

            return taskExecutor.submit(clientId, e -> {
                mergeSubscriptions(clientId, subscriptions, clientRef, timestamp, e);
                return null;
            }, MetricType.APPLY_SUBSCRIPTIONS.getName());
        } catch (Throwable throwable) {
            return Futures.immediateFailedFuture(throwable);
        }
    }

    /**
     * Applies a replicated batched removal of topic strings through mergeRemoveSubscriptions.
     */
    @Override
    public ListenableFuture<Void> applyRemoveSubscriptions(
            @NotNull final String clientId,
            @NotNull final ImmutableSet<String> subscriptions,
            @NotNull final ClientRef clientRef,
            final long timestamp)
    {
        try {
            Preconditions.checkNotNull(clientId, "Client id must not be null");
            Preconditions.checkNotNull(clientRef, "Vector clock must not be null");

            return taskExecutor.submit(clientId, e -> {
                mergeRemoveSubscriptions(clientId, subscriptions, clientRef, timestamp, e);
                return null;
            }, MetricType.APPLY_REMOVE_SUBSCRIPTIONS.getName());
        } catch (Throwable throwable) {
            return Futures.immediateFailedFuture(throwable);
        }
    }

    /**
     * Applies a replicated single removal. deleteSession true together with a non-null
     * subscription means remove that topic.
     */
    @Override
    public ListenableFuture<Void> applyRemoveSubscription(
            @NotNull final String clientId,
            @Nullable final Subscription subscription,
            @NotNull final ClientRef clientRef,
            final long timestamp)
    {
        try {
            Preconditions.checkNotNull(clientId, "Client id must not be null");
            Preconditions.checkNotNull(clientRef, "Vector clock must not be null");

            return taskExecutor.submit(clientId, e -> {
                mergeSubscription(clientId, subscription, clientRef, timestamp, true, e);
                return null;
            }, MetricType.APPLY_REMOVE_SUBSCRIPTION.getName());
        } catch (Throwable throwable) {
            return Futures.immediateFailedFuture(throwable);
        }
    }

    /**
     * Applies a replicated clear. Passing a null subscription with deleteSession true makes
     * mergeSubscription clear the whole client.
     */
    @Override
    public ListenableFuture<Void> applyDeleteSession(
            @NotNull final String clientId,
            @NotNull final ClientRef clientRef,
            final long timestamp)
    {
        try {
            Preconditions.checkNotNull(clientId, "Client id must not be null");
            Preconditions.checkNotNull(clientRef, "Vector clock must not be null");

            return taskExecutor.submit(clientId, e -> {
                mergeSubscription(clientId, null, clientRef, timestamp, true, e);
                return null;
            }, MetricType.APPLY_DELETE_SESSION.getName());
        } catch (Throwable throwable) {
            return Futures.immediateFailedFuture(throwable);
        }
    }

    /**
     * Resolves one replicated change against the local clock. The deleteSession flag and a null or
     * non-null subscription select clear, remove or add.
     */
    private void mergeSubscription(
            @NotNull final String clientId,
            @Nullable final Subscription subscription,
            @NotNull final ClientRef otherClientRef,
            final long timestamp,
            final boolean deleteSession,
            final int bucketIndex)
    {
        final ClientRef thisClientRef = vectorClockStore.get(clientId);

        // An incoming clock that is older than or equal to the local one means the change is
        // already covered, so redelivery has no effect.
        if (clockComparator.isBefore(otherClientRef, thisClientRef) || otherClientRef.equals(thisClientRef)) {
            return;
        } else if (clockComparator.isBefore(thisClientRef, otherClientRef)) {
            vectorClockStore.put(clientId, otherClientRef);
            if (deleteSession) {
                if (subscription == null) {
                    subscriptionStore.clear(clientId, timestamp, bucketIndex);
                } else {
                    subscriptionStore.remove(clientId, subscription.getTopic(), timestamp, bucketIndex);
                }
            } else {
                subscriptionStore.add(clientId, subscription, timestamp, bucketIndex);
            }

        } else {
            logger.trace("Conflict for topic: {} of client: {}. Local vector clock={}, request vector clock={}.",
                    subscription,
                    StructuredArguments.value("clientId", clientId),
                    thisClientRef,
                    otherClientRef);

            thisClientRef.merge(otherClientRef);
            thisClientRef.increment(clusterMessenger.getClusterName());
            vectorClockStore.put(clientId, thisClientRef);

            // In the concurrent case the change applies only if the store has no timestamp for the
            // client or its last timestamp is at or before the incoming one. For example, a stored
            // 1000 with an incoming 1000 applies, while an incoming 999 is skipped.
            final Long lastSessionTimestamp = subscriptionStore.getLastTimestamp(clientId);
            if (lastSessionTimestamp == null || isTimestampBefore(lastSessionTimestamp, timestamp)) {
                if (deleteSession) {
                    if (subscription == null) {
                        subscriptionStore.clear(clientId, timestamp, bucketIndex);
                    } else {
                        subscriptionStore.remove(clientId, subscription.getTopic(), timestamp, bucketIndex);
                    }
                } else {
                    subscriptionStore.add(clientId, subscription, timestamp, bucketIndex);
                }
            }
        }
    }

    /**
     * Same three-way decision as mergeSubscription, but always an addAll of the whole set.
     */
    private void mergeSubscriptions(
            @NotNull final String clientId,
            @Nullable final ImmutableSet<Subscription> subscriptions,
            @NotNull final ClientRef otherClientRef,
            final long timestamp,
            final int bucketIndex)
    {
        final ClientRef thisClientRef = vectorClockStore.get(clientId);

        if (clockComparator.isBefore(otherClientRef, thisClientRef) || otherClientRef.equals(thisClientRef)) {
            return;
        } else if (clockComparator.isBefore(thisClientRef, otherClientRef)) {
            vectorClockStore.put(clientId, otherClientRef);
            subscriptionStore.addAll(clientId, subscriptions, timestamp, bucketIndex);

        } else {
            logger.trace("Conflict for topics: {} of client: {}. Local vector clock={}, request vector clock={}.",
                    subscriptions,
                    StructuredArguments.value("clientId", clientId),
                    thisClientRef,
                    otherClientRef);

            thisClientRef.merge(otherClientRef);
            thisClientRef.increment(clusterMessenger.getClusterName());
            vectorClockStore.put(clientId, thisClientRef);

            final Long lastSessionTimestamp = subscriptionStore.getLastTimestamp(clientId);
            if (lastSessionTimestamp == null || isTimestampBefore(lastSessionTimestamp, timestamp)) {
                subscriptionStore.addAll(
                        clientId,
                        subscriptions,
                        timestamp,
                        bucketIndex);
            }
        }
    }

    /**
     * Same three-way decision, always removing the given topic strings.
     */
    private void mergeRemoveSubscriptions(
            @NotNull final String clientId,
            @Nullable final ImmutableSet<String> topics,
            @NotNull final ClientRef otherClientRef,
            final long timestamp,
            final int bucketIndex)
    {
        final ClientRef thisClientRef = vectorClockStore.get(clientId);

        if (clockComparator.isBefore(otherClientRef, thisClientRef) || otherClientRef.equals(thisClientRef)) {
            return;
        } else if (clockComparator.isBefore(thisClientRef, otherClientRef)) {
            vectorClockStore.put(clientId, otherClientRef);
            subscriptionStore.removeAll(clientId, topics, timestamp, bucketIndex);
        } else {
            if (logger.isTraceEnabled()) {
                logger.trace("Conflict for topics: {} of client: {}. Local vector clock={}, request vector clock={}.",
                        topics,
                        StructuredArguments.value("clientId", clientId),
                        thisClientRef,
                        otherClientRef);
            }

            thisClientRef.merge(otherClientRef);
            thisClientRef.increment(clusterMessenger.getClusterName());
            vectorClockStore.put(clientId, thisClientRef);

            final Long lastSessionTimestamp = subscriptionStore.getLastTimestamp(clientId);
            if (lastSessionTimestamp == null || isTimestampBefore(lastSessionTimestamp, timestamp)) {
                subscriptionStore.removeAll(
                        clientId,
                        topics,
                        timestamp,
                        bucketIndex);
            }
        }
    }

    /**
     * Applies a full subscription set for a client through mergeSubscriptionSet. A newer clock
     * replaces what is stored; a concurrent one adds on top.
     */
    @Override
    public ListenableFuture<Void> applyBatchSubscriptions(
            @NotNull final String clientId,
            @NotNull final ImmutableSet<Subscription> subscriptions,
            @NotNull final ClientRef clientRef,
            final long timestamp)
    {
        try {
            Preconditions.checkNotNull(clientId, "Client id must not be null");
            Preconditions.checkNotNull(clientRef, "Vector clock must not be null");
            Preconditions.checkNotNull(subscriptions, "Subscriptions must not be null");

            return taskExecutor.submit(clientId, e -> {
                mergeSubscriptionSet(clientId, subscriptions, clientRef, timestamp, e);
                return null;
            }, MetricType.APPLY_BATCH_SUBSCRIPTIONS.getName());
        } catch (Throwable throwable) {
            return Futures.immediateFailedFuture(throwable);
        }
    }

    /**
     * Merge a set of subscriptions which has been received from another
     * cluster node.
     * <p>
     * Merging of topics follows these simple rules:
     * - Is clientRef after thisClientRef for this client:
     * -> replace everything
     * - Is clientRef concurrent with thisClientRef for this client:
     * -> merge the vector clocks and take everything
     * - Otherwise:
     * -> take nothing
     */
    private void mergeSubscriptionSet(
            final String clientId,
            final Set<Subscription> subscriptions,
            final ClientRef otherClientRef,
            final long timestamp,
            final int bucketIndex)
    {
        final ClientRef thisClientRef = vectorClockStore.get(clientId);

        if (clockComparator.isBefore(otherClientRef, thisClientRef) || otherClientRef.equals(thisClientRef)) {
            return;
        } else if (clockComparator.isBefore(thisClientRef, otherClientRef)) {
            vectorClockStore.put(clientId, otherClientRef);
            // Only a strictly newer clock clears first. Together with the addAll that follows, the
            // stored set ends up equal to the incoming set.
            subscriptionStore.clear(clientId, timestamp, bucketIndex);
        } else {
            if (logger.isTraceEnabled()) {
                logger.trace("Conflict for client: {}. Local vector clock={}, request vector clock={}.",
                        StructuredArguments.value("clientId", clientId),
                        thisClientRef,
                        otherClientRef);
            }

            // For concurrent clocks nothing is cleared and there is no timestamp check, so the
            // incoming set is added on top of the local entries.
            thisClientRef.merge(otherClientRef);
            thisClientRef.increment(clusterMessenger.getClusterName());
            vectorClockStore.put(clientId, thisClientRef);
        }
        // Reached by both the newer and the concurrent branches, never by the older-or-equal one,
        // which returns early.
        subscriptionStore.addAll(clientId, subscriptions, timestamp, bucketIndex);
    }

    /**
     * Builds one replication request per client in the holder's bucket whose entries match the
     * filter. The result is stored in the holder and returned.
     */
    @Override
    public ListenableFuture<ResultHolder<ImmutableSet<ClientSessionSubscriptionReplicationRequest>>>
    filterSubscriptions(
            @NotNull final StringMatcher stringMatcher,
            @NotNull final ResultHolder<ImmutableSet<ClientSessionSubscriptionReplicationRequest>> holder)
    {
        try {
            Preconditions.checkNotNull(stringMatcher, "Filter must not be null");

            return taskExecutor.submitToBucket(holder.getId(), e -> {
                final ImmutableSet.Builder<ClientSessionSubscriptionReplicationRequest> builder = ImmutableSet.builder();
                final Map<String, MessageHolder<Set<Subscription>>> map =
                        subscriptionStore.getReplicationEntries(stringMatcher, e, holder.getQueue());
                for (final Map.Entry<String, MessageHolder<Set<Subscription>>> entry : map.entrySet()) {
                    final long tstampp = entry.getValue().getTimestamp();
                    // A client with no clock yet gets one, and an empty clock is incremented for
                    // this node and stored. Every request therefore carries a clock with at least
                    // one entry.
                    ClientRef clientRef = vectorClockStore.getOrCreate(entry.getKey());
                    if (clientRef.getEntries().isEmpty()) {
                        clientRef.increment(clusterMessenger.getClusterName());
                        vectorClockStore.put(entry.getKey(), clientRef);
                    }
                    // The stored set is copied into an immutable set before it is placed in a
                    // request.
                    final ImmutableSet<Subscription> subscriptions = ImmutableSet.copyOf(entry.getValue().getValue());
                    final ClientSessionSubscriptionReplicationRequest sessionSubscriptionReplicationRequest =
                            new ClientSessionSubscriptionReplicationRequest(tstampp,
                                    clientRef,
                                    entry.getKey(),
                                    subscriptions);
                    builder.add(sessionSubscriptionReplicationRequest);
                }
                holder.setValue(builder.build());
                return holder;
            }, MetricType.FILTER_SUBSCRIPTIONS.getName());
        } catch (Throwable throwable) {
            return Futures.immediateFailedFuture(throwable);
        }
    }

    @Override
    public ListenableFuture<ResultHolder<ImmutableMap<String, Set<SubscriptionTarget>>>> filterSubscriptionsMap(
            @NotNull final SubscriptionFilter clientIdFilter,
            @NotNull final ResultHolder<ImmutableMap<String, Set<SubscriptionTarget>>> holder)
    {
        // Runs on the holder's bucket lane. A topic is selected when splitting it with the filter
        // gives at least one part.
        return taskExecutor.submitToBucket(holder.getId(), e -> {
            final ImmutableMap<String, Set<SubscriptionTarget>> subscriptions =
                    subscriptionStore.getSubscriptionTargets(
                            topic -> clientIdFilter.split(topic).length > 0, e, holder.getQueue());
            // The topic tree holds a subscription as resolveTarget gives it: a shared one by its filter and group.
            holder.setValue(ImmutableMap.copyOf(Maps.transformValues(subscriptions, targets -> targets.stream()
                    .map(target -> sharedSubscriptionManager.resolveTarget(target.getSubscription()))
                    .collect(ImmutableSet.toImmutableSet()))));
            return holder;
        }, MetricType.FILTER_SUBSCRIPTIONS_MAP.getName());
    }

    /**
     * Removes matching entries in every bucket, each on its own lane, and drops the clocks of the
     * clients returned. Nothing is replicated, and the future completes when all buckets are done.
     */
    @Override
    @NotNull
    public ListenableFuture<Void> removeSubscriptionsByFilter(
            @NotNull final StringMatcher stringMatcher)
    {
        Preconditions.checkNotNull(stringMatcher, "Filter must not be null");

        final Collection<ListenableFuture<Set<String>>> futures =
                taskExecutor.submitToAllBuckets(e -> {
                    final Set<String> removed = subscriptionStore.removeMatching(stringMatcher, e);
                    for (final String clientId : removed) {
                        vectorClockStore.remove(clientId);
                    }
                    return null;
                }, MetricType.REMOVE_SUBSCRIPTIONS_BY_FILTER.getName());

        return FutureUtils.allOf(ImmutableList.copyOf(futures));
    }

    /**
     * Drops the local copy of a client's subscriptions only when this node is neither a flagged
     * key holder nor the responsible node. It also does nothing while this node is MERGING or
     * MERGE_MINORITY.
     */
    @Override
    public ListenableFuture<Void> removeClientSession(@NotNull final String clientId)
    {
        Preconditions.checkNotNull(clientId, "Client id must not be null");

        final Set<String> others = clusterMessenger.queryKeysWithFlag(
                clientId,
                queryLimit,
                true);
        // The responsible node is added to the flagged holders, so a responsible node never
        // deletes here. For example, with holders B and C, responsible node D, and this node E, E
        // removes its copy; if E were among them, the call would end with null.
        others.add(bucketRegistry.getResponsibleNode(clientId));
        final ClusterNodeState ownState = clusterStateProvider.getNodeState(clusterMessenger.getClusterName());
        if (others.contains(clusterMessenger.getClusterName())
                || ownState == ClusterNodeState.MERGING || ownState == ClusterNodeState.MERGE_MINORITY) {
            return Futures.immediateFuture(null);
        }

        return taskExecutor.submit(clientId,
                e -> {
                    // The store entry and the clock are removed in one task on the client's lane,
                    // so no later merge sees one without the other.
                    subscriptionStore.removeClient(clientId, e);
                    vectorClockStore.remove(clientId);
                    return null;
                },
                MetricType.REMOVE_CLIENT_SESSION.getName());
    }

    /**
     * Unlike getClientSession, there is no local branch. The request goes through the messenger
     * even when this node is the responsible node.
     */
    @NotNull
    @Override
    public ListenableFuture<ImmutableSet<Subscription>> getClientSubscriptions(@NotNull final String clientId)
    {
        try {
            Preconditions.checkNotNull(clientId, "Client id must not be null");

            final ClientSessionSharedSubscriptionGetRequest getRequest =
                    new ClientSessionSharedSubscriptionGetRequest(clientId);
            final String ownerNode = bucketRegistry.getResponsibleNode(clientId);
            return clusterMessenger
                    .sendRequestAsync(getRequest, ownerNode, ClassRegistry.<Subscription>immutableSetType())
                    .withCallback(new SetPublishHandler(bucketRegistry));
        } catch (Throwable throwable) {
            return Futures.immediateFailedFuture(throwable);
        }
    }

    /**
     * Runs SubscriptionRemovalTask on the given bucket's lane with the store, the clock store and
     * the bucket count. The removal itself happens in that task.
     */
    @Override
    public ListenableFuture<Void> syncClientSessions(
            final long timestamp,
            final List<String> removal,
            final int bucketIndex)
    {
        return taskExecutor.submitToBucket(bucketIndex,
                new SubscriptionRemovalTask(
                        timestamp,
                        removal,
                        subscriptionStore,
                        vectorClockStore,
                        bucketCount),
                MetricType.SYNC_CLIENT_SESSIONS.getName());
    }

    /**
     * Resets the client's clock with this node's name, on the client's lane so it does not race a
     * merge.
     */
    @Override
    @NotNull
    public ListenableFuture<Void> resetVectorClock(@NotNull final String clientId)
    {
        return taskExecutor.submit(clientId,
                e -> {
                    vectorClockStore.reset(clientId, clusterMessenger.getClusterName());
                    return null;
                },
                MetricType.RESET_VECTOR_CLOCK.getName());
    }

    /**
     * The node responsible for the client id; the forwarding callbacks resend to it.
     */
    @Nullable
    public String getResponsibleNode(@NotNull final String clientId)
    {
        return getOwnerNode(clientId);
    }

    /**
     * The number of clients that currently have a clock in the store.
     */
    public int getVectorClockCount()
    {
        return vectorClockStore.getClocks().size();
    }

    /**
     * Removes every entry from every bucket and the matching clocks, without replication and
     * without dispatcher calls.
     */
    @Override
    public ListenableFuture<Void> syncAllSubscriptions() {
        return syncPersistence(subscriptionStore, taskExecutor);
    }

    /**
     * Shared subscriptions are kept with QoS 2 lowered to QoS 1; any other subscription is
     * returned as it is.
     */
    @NotNull
    private static Subscription lowerSharedQos(@NotNull final Subscription subscription)
    {
        // Only a QoS 2 subscription whose topic parses as shared is rebuilt. For example, shared
        // at QoS 2 becomes QoS 1, while plain at QoS 2 and shared at QoS 1 are returned unchanged.
        if (subscription.getQos() != Qos.EXACTLY_ONCE
                || SharedSubscriptionManager.parseSharedSubscription(subscription.getTopic()) == null) {
            return subscription;
        }
        return new Subscription(
                subscription.getTopic(),
                Qos.AT_LEAST_ONCE,
                subscription.isNoLocal(),
                subscription.isRetainAsPublished(),
                subscription.getRetainHandling(),
                subscription.getSubscriptionIdentifier());
    }

    /**
     * Empties every bucket of the store, each on its lane of the executor, and drops the vector
     * clocks of the removed clients.
     */
    @NotNull
    private ListenableFuture<Void> syncPersistence(
            @NotNull final SubscriptionPersistence store,
            @NotNull final TaskExecutor executor)
    {
        // Uses the same metric name as removeSubscriptionsByFilter, so the two operations are
        // counted together.
        final List<ListenableFuture<Object>> futures = executor.submitToAllBuckets(e -> {
            for (final String clientId : store.removeMatching(clientId -> true, e)) {
                vectorClockStore.remove(clientId);
            }
            return null;
        }, MetricType.REMOVE_SUBSCRIPTIONS_BY_FILTER.getName());
        return FutureUtils.allOf(ImmutableList.copyOf(futures));
    }

    /**
     * The test is inclusive, so equal timestamps count as before. With last 1000 and incoming 1000
     * it returns true and the concurrent change is applied.
     */
    private boolean isTimestampBefore(final long lastSessionTimestamp, final long timestamp) {
        return lastSessionTimestamp <= timestamp;
    }

    /**
     * The name this store reports to its superclass.
     */
    @NotNull
    @Override
    protected String getPersistenceName()
    {
        return "client session subscription";
    }
}
