package publish2;

import app.cluster4.ClusterIdGenerator;
import cluster4.ClusterStore;
import services.ClusterService2;
import app.deadletter.DeadMessageForwarder;
import app.metrics2.MetricSet;
import publish.PublishMessage;
import app.mqtt.response.DeliveryStatus;
import app.mqtt.response.PublishAck;
import app.replication.providers.SplitSubscriptions;
import retained3.AsyncRetainedStore;
import session.ClientSession;
import retained2.TelmeLin;
import app.runtime.ThrowableHelper;
import routing.ShardRouter;
import config2.ConfigReader;
import matcher.ExecutorProvider;

import com.google.common.base.Preconditions;
import com.google.common.util.concurrent.FutureCallback;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.MoreExecutors;
import com.google.common.util.concurrent.SettableFuture;
import com.hivemq.bootstrap.ioc.lazysingleton.LazySingleton;
import com.hivemq.extension.sdk.api.annotations.NotNull;
import com.hivemq.extension.sdk.api.annotations.Nullable;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;

import javax.inject.Inject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Publishes messages: stores or deletes retained messages and sends the messages to the matching subscribers.
 */
@LazySingleton
public class PublishService2 implements PublishInterceptor {

    private static final Logger LOG = LoggerFactory.getLogger(PublishService2.class);

    /**
     * Version string passed to the cluster version check. It decides between bare and sharded
     * names for shared subscriptions.
     */
    private static final String CLUSTER_VERSION = "4.1.0";

    private final @NotNull AsyncRetainedStore telmeLinStore;
    private final @NotNull ClusterService2 clusterService;
    /**
     * Package-private because PublishResultCallback reads it through callback.service.
     */
    final @NotNull MetricSet metricRegistry;
    private final @NotNull PublishRouter router;
    private final @NotNull ClusterStore versionChecker;
    private final @NotNull ClusterIdGenerator nodeIdProvider;
    /**
     * Package-private because PublishResultCallback uses it for messages that reach no subscriber.
     */
    final @NotNull DeadMessageForwarder subscriptionMetrics;
    private final @NotNull ExecutorProvider executorProvider;

    /**
     * When true, the returned futures complete only after storage and delivery report back. When
     * false, the retained-store future completes at once.
     */
    final boolean acknowledgeAfterPersistence;
    /**
     * Shard count handed to ShardRouter.selectShard when shared subscription names are built.
     */
    private final int sharedShards;
    final boolean matchingSubscriber;

    @Inject
    public PublishService2(@NotNull final AsyncRetainedStore telmeLinStore,
                           @NotNull final ClusterService2 clusterService,
                           @NotNull final MetricSet metricRegistry,
                           @NotNull final PublishRouter router,
                           @NotNull final ConfigReader configService,
                           @NotNull final ClusterStore versionChecker,
                           @NotNull final ClusterIdGenerator nodeIdProvider,
                           @NotNull final DeadMessageForwarder subscriptionMetrics,
                           @NotNull final ExecutorProvider executorProvider) {
        this.telmeLinStore = telmeLinStore;
        this.clusterService = clusterService;
        this.metricRegistry = metricRegistry;
        this.router = router;

        acknowledgeAfterPersistence = configService.getBoolean("acknowledge-after-storing-in-persistence");
        sharedShards = configService.getInt("shared-subscription.shards");
        matchingSubscriber = configService.getBoolean("extension-consumer.is-matching-subscriber");
        this.versionChecker = versionChecker;
        this.nodeIdProvider = nodeIdProvider;
        this.subscriptionMetrics = subscriptionMetrics;
        this.executorProvider = executorProvider;
    }

    /**
     * Publishes the given PUBLISH message.
     * <ul>
     *     <li>Sets the property {@link PublishMessage#setDeliveryPending(boolean)} to {@code false}.</li>
     *     <li>If the flag {@link PublishMessage#isRetain()} is set, stores the message in the retained message
     *     store, or deletes the retained message of the topic if the payload is empty.</li>
     *     <li>Sends the message to all subscribers</li>
     * </ul>
     *
     * @param publish       The PUBLISH message.
     * @param publisherId A string identifying the publisher
     * @return A {@link ListenableFuture}. Results in a {@link PublishResult}.
     */
    @Override
    public @NotNull ListenableFuture<PublishResult> publish(@NotNull PublishMessage publish, @Nullable String publisherId) {
        // A null publish throws NullPointerException before any side effect.
        Preconditions.checkNotNull(publish, "PUBLISH can not be null");
        publish.setDeliveryPending(false);
        // Retained storage and delivery start together, and neither waits for the other.
        ListenableFuture<Void> storageFuture = storeTelmeLin(publish);
        ListenableFuture<PublishResult> clusterFuture = publishToSubscribers(publish, publisherId);
        // Waits for both futures but returns only the delivery result. storeTelmeLin never
        // fails its future, so only a failed delivery fails the returned future.
        return Futures.whenAllComplete(clusterFuture, storageFuture).call(clusterFuture::get, MoreExecutors.directExecutor());
    }

    private @NotNull ListenableFuture<Void> storeTelmeLin(@NotNull PublishMessage publish) {
        if (publish.isRetain()) {
            final SettableFuture<Void> result = SettableFuture.create();
            final ListenableFuture<Void> retainedMsgFuture;
            // An empty payload takes the deletion path through setExpiryAsync, and no message is
            // stored.
            if (publish.getPayload().length > 0) {
                TelmeLin retained = new TelmeLin(publish.getTopic(), publish.getQos(), publish.getPayload(), publish.getTimestamp(), publish.getContentType(), publish.getResponseTopic(), publish.getCorrelationData(), publish.getUserProperties(), publish.getPayloadFormatIndicator(), publish.getExpiryInterval(), false);
                if (LOG.isTraceEnabled()) {
                    LOG.trace("Adding retained message on topic {}", publish.getTopic());
                }
                retainedMsgFuture = telmeLinStore.putAsync(publish.getTopic(), retained,
                        publish.getExpiryInterval());
            } else { //delete zero length retained message
                if (LOG.isTraceEnabled()) {
                    LOG.trace("Deleting retained message on topic {}", publish.getTopic());
                }
                retainedMsgFuture = telmeLinStore.setExpiryAsync(publish.getTopic(), publish.getExpiryInterval());
            }
            // With acknowledge-after-persistence off, the caller is released at once and store
            // failures are only logged.
            if (!acknowledgeAfterPersistence) {
                result.set(null);
            }
            Futures.addCallback(retainedMsgFuture,
                    new FutureCallback<Void>() {
                        @Override
                        public void onSuccess(final @Nullable Void parameter) {
                            // Also runs for deletions, and then records a payload size of 0.
                            metricRegistry.retainedPayloadSize().update(publish.getPayload().length);
                            metricRegistry.telmeLinRate().mark();
                            if (acknowledgeAfterPersistence) {
                                result.set(null);
                            }
                        }

                        @Override
                        public void onFailure(@NotNull final Throwable t) {
                            ThrowableHelper.logError("Unable able to store retained message for topic " + publish.getTopic() + " with message id "
                                    + publish.getMessageId() + ".", t);
                            // A store failure still completes the future normally, so publish
                            // never fails because of the retained store.
                            if (acknowledgeAfterPersistence) {
                                result.set(null);
                            }
                        }
                    },
                    MoreExecutors.directExecutor());
            return result;
        } else {
            return Futures.immediateFuture(null);
        }
    }

    /**
     * Distributes the given PUBLISH to the subscribers of its topic.
     *
     * @param publish the publish message to distribute
     * @param clientId the clientId of the publisher
     * @return a ListenableFuture with the result of the distribution process as {@link PublishResult}
     */
    @Override
    public @NotNull ListenableFuture<PublishResult> publishToSubscribers(@NotNull PublishMessage publish, @Nullable String clientId) {
        final var nodesFuture = clusterService.getNodesForTopic(publish.getTopic());

        var sharedFuture = SettableFuture.<PublishResult>create();

        final String publisherId;
        // When clientId is null, the current thread name becomes publisherId and selects the
        // executor. The callback still gets the original clientId, which may be null.
        final String threadName = Thread.currentThread().getName();

        if (clientId != null) {
            publisherId = clientId;
        } else {
            publisherId = threadName;
        }
        Futures.addCallback(nodesFuture, new PublishDispatchCallback(this, publish, clientId, sharedFuture, threadName), executorProvider.getExecutor(publisherId));
        return sharedFuture;
    }

    /**
     * Sends the publish message to the non-shared subscribers and to one selected subscriber of each shared
     * subscription.
     *
     * @param subscriptions the non-shared subscriptions and the shared subscription keys
     * @param clientId      the clientId of the publisher, may be null
     * @param publish       the publish message to send
     * @param publisherId   identifies the publisher when selecting the shard of a shared subscription
     * @return the acknowledgements of all deliveries
     */
    @NotNull ListenableFuture<List<PublishAck>> sendToSharedSubscriptions(@NotNull SplitSubscriptions subscriptions, @Nullable String clientId, @NotNull PublishMessage publish, @NotNull String publisherId) {
        // Only sizes the map. Non-shared subscriptions are keyed by client id, so a later entry
        // for the same client replaces an earlier one.
        int sharedNodes = subscriptions.getNonSharedSubscriptions().size();
        var clients = new HashMap<String, ClientSession>(sharedNodes);
        var sharedTopics = subscriptions.getSharedSubscriptionKeys();


        for (var message : subscriptions.getNonSharedSubscriptions()) {
            var session = message;
            // With noLocal set, a subscriber is skipped only if a clientId is given and it equals
            // the subscriber's id.
            if (session.isNoLocal() && clientId != null && clientId.equals(session.getClientId())) {
                // if noLocal is true and clientId of subscriber and publisher are the same skip this
                continue;
            }
            clients.put(session.getClientId(), message);
        }

        // true allows batched dispatch when the client count exceeds the router threshold.
        var client2future = router.distribute(clients, publish, true);

        var sharedFuture = SettableFuture.<List<PublishAck>>create();

        // With no shared subscriptions, the shared part completes at once with an empty list.
        if (!sharedTopics.isEmpty()) {

            List<ListenableFuture<String>> selectedFutures = new ArrayList<>();
            for (var topic : sharedTopics) {
                // Every key's shard is selected asynchronously, and all of them must resolve
                // before any shared delivery starts. One failed selection fails the whole shared
                // part.
                selectedFutures.add(selectSharedSubscriber(topic, clientId, sharedShards, publisherId));
            }

            var topics2future = Futures.allAsList(selectedFutures);

            Futures.addCallback(topics2future, new FutureCallback<List<String>>() {

                @Override
                public void onSuccess(@NotNull List<String> keys) {
                    // Duplicate names collapse in the set, so each selected name gets the publish
                    // once.
                    var set = new HashSet<>(keys);
                    sharedFuture.setFuture(router.distributeToShared(set, publish));
                }

                @Override
                public void onFailure(@NotNull Throwable t) {
                    ThrowableHelper.logError("Exception while sending publish of client '" + clientId + "' on topic '" + publish.getTopic() + "' for shared subscriptions", t);
                    sharedFuture.setException(t);
                }
            }, MoreExecutors.directExecutor());

        } else {
            sharedFuture.set(List.of());
        }

        // Non-shared acks come first, then shared acks. If either part failed, get throws and the
        // combined future fails.
        return Futures.whenAllComplete(client2future, sharedFuture)
                .call(() -> {
                    List<PublishAck> acks = new ArrayList<>();

                    List<PublishAck> mainAcks = client2future.get();
                    if (mainAcks != null) {
                        acks.addAll(mainAcks);
                    }

                    List<PublishAck> sharedAcks = sharedFuture.get();
                    if (sharedAcks != null) {
                        acks.addAll(sharedAcks);
                    }

                    return acks;
                }, MoreExecutors.directExecutor());
    }

    /**
     * Selects the name to which a publish for the given shared subscription is sent.
     * <br>
     * If the version check reports older nodes in the cluster, the shared subscription key itself is used.
     * Otherwise the name is the key, a delimiter ("\0") and a shard selected from the clientId, or from the
     * publisherId and the node id if no clientId is given.
     *
     * @param name        the shared subscription key
     * @param clientId    the clientId of the publisher, may be null
     * @param shards      the number of shards
     * @param publisherId identifies the publisher if no clientId is given
     * @return the selected name
     */
    private @NotNull ListenableFuture<String> selectSharedSubscriber(@NotNull String name, @Nullable String clientId,
                                                                     int shards, @NotNull String publisherId) {

        ListenableFuture<Boolean> olderVersionExists = versionChecker.checkNodeRunning(CLUSTER_VERSION);
        SettableFuture<String> result = SettableFuture.create();
        Futures.addCallback(olderVersionExists,
                new FutureCallback<Boolean>() {
                    @Override
                    public void onSuccess(@NotNull Boolean olderVersionExists) {
                        // true means an older node is running. The bare shared key is then used
                        // without a shard suffix.
                        if (olderVersionExists) {
                            result.set(name);
                        } else if (clientId == null) {
                            // No clientId: the shard is selected by the publisherId and the node id.
                            String groupAndNode = publisherId + nodeIdProvider.getClusterId();
                            // The shard key is publisherId plus this node's cluster id, so the
                            // same publisherId on different nodes can map to different shards. For
                            // example, name "g/t" with shard 2 gives "g/t", then NUL, then "2".
                            String shardName = name + "\0" + ShardRouter.selectShard(groupAndNode, shards);
                            result.set(shardName);
                        } else {
                            // select shared queue name
                            String shardName = name + "\0" + ShardRouter.selectShard(clientId, shards);
                            result.set(shardName);
                        }
                    }

                    @Override
                    public void onFailure(@NotNull Throwable throwable) {
                        // A failed version check falls back to the bare key through
                        // onSuccess(true).
                        LOG.warn("Unable to check for older Corvix versions in the cluster, using fallback", throwable);
                        ThrowableHelper.rethrowIfError(throwable);
                        onSuccess(true);
                    }
                },
                MoreExecutors.directExecutor());

        return result;
    }

    /**
     * The delivery status of a publish and a count.
     */
    public static class PublishResult {
        /**
         * Delivery status of a publish, kept with the count given to the constructor.
         */
        private final @NotNull DeliveryStatus result;
        private final int count;

        public PublishResult(@NotNull final DeliveryStatus result, final int count) {
            this.result = result;
            this.count = count;
        }

        public @NotNull DeliveryStatus getResult() {
            return result;
        }

        public int getCount() {
            return count;
        }
    }

}
