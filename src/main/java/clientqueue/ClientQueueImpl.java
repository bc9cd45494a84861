/*
 * Runs each client-queue operation of this node as a task on the bucket executor, picking the
 * bucket by hashing the queue id over persistence.bucket.count, and returns a ListenableFuture for
 * it. Most changes to a queue this node owns are applied locally first. Then, when a
 * ClusterMessenger was injected, replicated sends a matching replication request to the other
 * nodes holding the key and holds the result until the countdown callback's future completes. The
 * replica-side adds and the QueuedMessageStore methods apply a change only locally. The export and
 * replicate-all paths list queue keys bucket by bucket through the persistence.
 */
package clientqueue;

import app.client.Subscription;
import client.ClientRef;
import clientqueue.QueueKeys.TopicKey;
import cluster4.ResultHolder;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;
import com.google.common.primitives.ImmutableIntArray;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.MoreExecutors;
import com.hivemq.bootstrap.ioc.lazysingleton.LazySingleton;
import com.hivemq.extension.sdk.api.annotations.NotNull;
import com.hivemq.extension.sdk.api.annotations.Nullable;
import config2.ConfigReader;
import config2.ConnectionRegistry;
import matcher.BucketClearTask;
import matcher.BucketExecutor;
import matcher.BucketNodeFilter;
import matcher.ExecutorProvider;
import matcher.TopicTree;
import message.Message2;
import publish.PublishMessage;
import pubrel.MessageWrapper;
import qos.Qos;
import replication.queue.BooleanValueHolder;
import replication.queue.QueueRemovePublishBatchedReplicationRequest;
import replication.queue.QueueRemovePublishReplicationRequest;
import routing.ShardRouter;
import state.PublishState;
import app.expired.ExpiredMessageHandler;
import app.mqtt.base.UserProperties2;
import bucket.BucketRegistry;
import app.routing.BatchCallback;
import app.routing.GroupedCallback;
import app.routing.IndexedCallback;
import app.routing.LinkCallback;
import app.routing.ProbeCallback;
import app.routing.SequencedCallback;
import app.routing.TickCallback;
import app.routing.TimedCallback;
import callback.CountdownCallback;
import callback.FutureResponseCallback;
import cluster5.ClusterMessenger;
import qualifiers.ClusterQualifier;
import replication.queue.PublishAvailableRequest;
import replication.queue.QueueAddReplicationRequest;
import replication.queue.QueueAddRequest;
import replication.queue.QueueBatchedAddReplicationRequest;
import replication.queue.QueueBatchedAddRequest;
import replication.queue.QueueClearReplicationRequest;
import replication.queue.QueuePubrelReplicationRequest;
import replication.queue.QueueReadNewReplicationRequest;
import replication.queue.QueueRemoveAllQos0MessageReplicationRequest;
import replication.queue.QueueRemoveInFlightMarkerReplicationRequest;
import replication.queue.QueueRemoveReplicationRequest;
import replication.queue.QueueSharedRemoveReplicationRequest;
import replication.queue.SharedQueueAddReplicationRequest;
import request.ClusterMessage;
import request.KeyedRequest;

import javax.inject.Inject;
import javax.inject.Provider;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;

/**
 * The client queues of this node behind futures: every operation runs on the single writer of the
 * queue's bucket and calls the queue persistence ({@link LocalLoadCounter}) there. A queue holds at
 * most shared-subscription.queue-size entries; a full queue drops the new message.
 */
@LazySingleton
public class ClientQueueImpl implements AsyncPersistence, QueuedMessageStore {


    /**
     * Called from bucket tasks, apart from getSize and the key listing in setActive, which run on
     * the caller's thread.
     */
    private final @NotNull LocalLoadCounter queues;
    private final @NotNull BucketExecutor bucketExecutor;
    /**
     * Read once here; bucketOf and the per-bucket key filters use it to map a queue id to a bucket
     * index.
     */
    private final int bucketCount;
    /**
     * Passed as the size limit to every addPublish, by owner adds and replica adds alike.
     */
    private final long queueLimit;
    /** The queues an export is reading now. */
    private final @NotNull Set<QueueKey> activeQueues = ConcurrentHashMap.newKeySet();

    /**
     * Both settings are read once into final fields, so later configuration changes do not reach
     * this instance.
     */
    @Inject
    public ClientQueueImpl(final @NotNull LocalLoadCounter queues,
                           final @NotNull ExecutorProvider executorProvider,
                           final @NotNull ConfigReader configReader) {
        this.queues = queues;
        // Gives each bucket its single writer; onQueue, execute, fetchQueuedMessages and
        // fetchSubscriptions all go through it.
        this.bucketExecutor = executorProvider.getBucketExecutor();
        this.bucketCount = configReader.getInt("persistence.bucket.count");
        this.queueLimit = configReader.getLong("shared-subscription.queue-size");
    }

    /** A queue as the exports list it. */
    public static class QueueKey {

        private final @NotNull String queueId;
        private final boolean shared;

        public QueueKey(final @NotNull String queueId, final boolean shared) {
            this.queueId = queueId;
            this.shared = shared;
        }

        public @NotNull String getQueueId() {
            return queueId;
        }

        public boolean isShared() {
            return shared;
        }

        @Override
        public boolean equals(final Object o) {
            // Equal only when both the id and the shared flag match, so a client queue and a
            // shared queue with the same name are different keys; hashCode mixes the same two
            // fields, giving 31h+1 for a shared queue whose id hash is h and 31h otherwise.
            return o instanceof QueueKey && ((QueueKey) o).shared == shared && ((QueueKey) o).queueId.equals(queueId);
        }

        @Override
        public int hashCode() {
            return queueId.hashCode() * 31 + (shared ? 1 : 0);
        }
    }

    /**
     * A unit of work on one bucket, given the bucket index worked out from the queue id.
     */
    private interface BucketTask<T> {
        T run(int bucketIndex);
    }

    /**
     * The index onQueue schedules on, and the one the per-bucket filters in execute and
     * fetchSubscriptions compare against.
     */
    private int bucketOf(final @NotNull String queueId) {
        return ShardRouter.getBucketIndex(queueId, bucketCount);
    }

    private <T> @NotNull ListenableFuture<T> onQueue(final @NotNull String queueId, final @NotNull String name,
                                                     final @NotNull BucketTask<T> task) {
        // The index is worked out here and captured, so the task gets it; the number the executor
        // passes in is ignored.
        final int bucketIndex = bucketOf(queueId);
        return bucketExecutor.executeForBucket(bucketIndex, number -> task.run(bucketIndex), name);
    }

    private <T> @NotNull ListenableFuture<Void> onQueueVoid(final @NotNull String queueId, final @NotNull String name,
                                                            final @NotNull BucketTask<T> task) {
        // Drops the task's result so callers get a future of Void; directExecutor runs this light
        // mapping on the thread that completes the task.
        return Futures.transform(onQueue(queueId, name, task), ignored -> null, MoreExecutors.directExecutor());
    }

    /**
     * Injected after construction and read only when an expired entry is visited.
     */
    @Inject
    private @Nullable Provider<ExpiredMessageHandler> expiredMessageHandler;

    /** Hands each expired queued publish on to be republished under "$expired/". */
    private final @NotNull EntryVisitor EXPIRED = (queueKey, packetId, publish) ->
            expiredMessageHandler.get().publishExpiredMessage(publish, queueKey.getQueueId(), queueKey.isShared());

    /**
     * Owner-side add: the true argument is the one the replica adds pass as false, so the drops of
     * a full queue are counted here and nowhere else.
     */
    private boolean add(final @NotNull String queueId, final boolean shared, final @NotNull PublishMessage publish,
                        final @NotNull ConnectionRegistry.ConnectionEntry strategy, final boolean retained,
                        final int bucketIndex, final int queuedCount) {
        return queues.addPublish(queueId, shared, publish, queueLimit, strategy, true, retained, bucketIndex, queuedCount);
    }

    // AsyncPersistence

    @Override
    public @NotNull ListenableFuture<Void> sendPublish(final @NotNull String clientId, final @NotNull PublishMessage publish,
                                                       final boolean retained, final boolean persistent, final long sessionExpiry) {
        // Adds to the client's own queue, with the shared flag false and the DISCARD strategy.
        final ListenableFuture<Void> added = onQueueVoid(clientId, "queue-add", bucket ->
                add(clientId, false, publish, ConnectionRegistry.ConnectionEntry.DISCARD, retained, bucket, 0));
        // With no ClusterMessenger injected, the local add is the whole result and nothing is
        // sent.
        if (clusterMessenger == null) {
            return added;
        }
        // the owner's add goes on to the queue's replicas (SharedPublishHandler applies it there)
        return Futures.transformAsync(added, ignored -> {
            // Made for one replication. sendToReplicas either sets its future at once, when no
            // other node holds the key, or uses it to build a callback for the real number of
            // nodes.
            final SequencedCallback callback = new SequencedCallback(1, this);
            // The clock is a fresh ClientRef with one tick for this node, {thisNode=1}, the same
            // value clock() builds.
            replicateAdd(new QueueAddReplicationRequest(clientId, publish, 0, ConnectionRegistry.ConnectionEntry.DISCARD,
                    new ClientRef().increment(clusterMessenger.getClusterName()), retained), callback);
            // sendPublish completes with this callback's future, not with the local add alone.
            return callback.getFuture();
        }, MoreExecutors.directExecutor());
    }

    @Override
    public @NotNull ListenableFuture<Void> sendPublishSimple(final @NotNull String queueId, final @NotNull PublishMessage publish,
                                                             final boolean persistent) {
        // Shared-queue add: the local add marks the queue shared, then replicated sends a
        // SharedQueueAddReplicationRequest through process and waits for its callback.
        return replicated(onQueueVoid(queueId, "queue-add-shared", bucket ->
                add(queueId, true, publish, ConnectionRegistry.ConnectionEntry.DISCARD, false, bucket, 0)), ignored -> {
            final IndexedCallback callback = new IndexedCallback(1, this);
            process(new SharedQueueAddReplicationRequest(queueId, publish, 0, ConnectionRegistry.ConnectionEntry.DISCARD, clock(), 0), callback);
            return callback;
        });
    }

    @Override
    public @NotNull ListenableFuture<Void> sendPublishes(final @NotNull String clientId, final @NotNull List<PublishMessage> publishes,
                                                         final boolean retained, final long sessionExpiry) {
        // The whole batch runs in one bucket task, so no other operation on this bucket runs
        // between the adds.
        return replicated(onQueueVoid(clientId, "queue-add-batch", bucket -> {
            for (final PublishMessage publish : publishes) {
                add(clientId, false, publish, ConnectionRegistry.ConnectionEntry.DISCARD, retained, bucket, 0);
            }
            return null;
        }), ignored -> {
            final GroupedCallback callback = new GroupedCallback(1, this);
            // A single batched replication request carries the whole list instead of one request
            // per publish.
            replicateBatchedAdd(new QueueBatchedAddReplicationRequest(clientId, false, publishes, 0,
                    ConnectionRegistry.ConnectionEntry.DISCARD, clock(), retained), callback);
            return callback;
        });
    }

    /**
     * Replica-side add: applies the sender's strategy and queued count locally and sends nothing
     * further, so a replica never passes a change on to other nodes.
     */
    @Override
    public @NotNull ListenableFuture<Void> sendPublishWithRetain(final @NotNull String queueId, final boolean shared,
                                                                 final @NotNull PublishMessage publish, final long packetId,
                                                                 final @NotNull ConnectionRegistry.ConnectionEntry strategy,
                                                                 final @Nullable ClientRef clock, final boolean retained,
                                                                 final int queuedCount) {
        // a replica does not count drops; the owner's add has counted them
        return onQueueVoid(queueId, "queue-add-replica", bucket ->
                queues.addPublish(queueId, shared, publish, queueLimit, strategy, false, retained, bucket, queuedCount));
    }

    /**
     * Batch form of the replica add: each publish goes into the non-shared queue with queued count
     * 0, all in one bucket task.
     */
    @Override
    public @NotNull ListenableFuture<Void> sendPublishesWithRetain(final @NotNull String queueId, final @NotNull List<PublishMessage> publishes,
                                                                   final long lastPacketId,
                                                                   final @NotNull ConnectionRegistry.ConnectionEntry strategy,
                                                                   final @Nullable ClientRef clock, final boolean retained) {
        return onQueueVoid(queueId, "queue-add-batch-replica", bucket -> {
            for (final PublishMessage publish : publishes) {
                // as in sendPublishWithRetain, the owner's add has counted the drops
                queues.addPublish(queueId, false, publish, queueLimit, strategy, false, retained, bucket, 0);
            }
            return null;
        });
    }

    @Override
    public @NotNull ListenableFuture<ImmutableList<PublishMessage>> fetchByIds(final @NotNull String queueId, final boolean shared,
                                                                               final @NotNull ImmutableIntArray packetIds, final long limit,
                                                                               final @Nullable String ownId) {
        // Polls on the bucket writer with EXPIRED as the visitor for expired entries, then unwraps
        // each returned ValueWithFlag to its publish.
        return replicated(onQueue(queueId, "queue-poll", bucket -> {
            final ImmutableList.Builder<PublishMessage> result = ImmutableList.builder();
            for (final ValueWithFlag value : queues.pollByIds(queueId, shared, packetIds, limit, ownId, bucket, EXPIRED)) {
                result.add(value.getPublish());
            }
            return result.build();
        }), publishes -> {
            // Taking nothing means nothing to replicate: returning null makes replicated complete
            // with the empty list straight away.
            if (publishes.isEmpty()) {
                return null;
            }
            // the replicas give their copies of the entries the same packet ids (by unique id)
            final ImmutableIntArray.Builder ids = ImmutableIntArray.builder();
            final ImmutableList.Builder<String> uniqueIds = ImmutableList.builder();
            for (final PublishMessage publish : publishes) {
                // A replica can match an entry only by its unique id, so publishes without one are
                // left out, and ids and uniqueIds stay aligned: (5,u1), (6,null), (7,u3) give ids
                // [5,7] and uniqueIds [u1,u3].
                if (publish.getUniqueId() != null) {
                    ids.add(publish.getPacketIdentifier());
                    uniqueIds.add(publish.getUniqueId());
                }
            }
            final TimedCallback callback = new TimedCallback(1, this);
            replicateReadNew(new QueueReadNewReplicationRequest(queueId, shared, ids.build(), uniqueIds.build(), uniqueIds.build(),
                    clock(), ownId), callback);
            return callback;
        });
    }

    /** Takes up to count entries of the shared queue (they keep packet id 0) for the requester. */
    @Override
    public @NotNull ListenableFuture<ImmutableList<PublishMessage>> fetchPublishes(final @NotNull String sharedName, final int count,
                                                                                   final long limit, final @NotNull String requester) {
        // Math.max turns a negative count into 0, which gives an empty array; count 3 gives an int
        // array of length 3, one slot for each entry to take.
        return fetchByIds(sharedName, true, ImmutableIntArray.copyOf(new int[Math.max(count, 0)]), limit, requester);
    }

    @Override
    public @NotNull ListenableFuture<ImmutableList<Message2>> fetchRange(final @NotNull String queueId, final long bufferSize, final int limit) {
        // Reads only the non-shared queue, on the bucket writer, and sends nothing to the
        // replicas.
        return onQueue(queueId, "queue-read", bucket -> queues.pollRange(queueId, false, limit, bufferSize, bucket, EXPIRED));
    }

    /** Replaces the publish with the packet id by a pubrel (PUBREC received). */
    @Override
    public @NotNull ListenableFuture<BooleanValueHolder> fetchResult(final @NotNull String clientId, final int packetId) {
        // pubrel completes with the unique id of the replaced publish, or null when there was
        // none. That id goes into the replication request, and the result becomes a
        // BooleanValueHolder that is true only when the id was non-null.
        return Futures.transform(replicated(pubrel(clientId, packetId), uniqueId -> {
            final BatchCallback callback = new BatchCallback(1, this);
            replicatePubrel(new QueuePubrelReplicationRequest(clientId, packetId, uniqueId, clock(), null, null, null), callback);
            return callback;
        }), uniqueId -> new BooleanValueHolder(uniqueId != null), MoreExecutors.directExecutor());
    }

    /** The pubrel replacing the entry of the packet id; holds the unique id of a replaced publish. */
    private @NotNull ListenableFuture<String> pubrel(final @NotNull String clientId, final int packetId) {
        return onQueue(clientId, "queue-pubrel", bucket -> {
            // The replacing entry carries the packet id, state SUCCESS and empty user properties.
            final MessageWrapper pubrel = new MessageWrapper(packetId, PublishState.SUCCESS, null, UserProperties2.EMPTY);
            return queues.getSharedGroupName(clientId, pubrel, null, bucket, null);
        });
    }

    /** Removes the entry with the packet id: its flow completed (PUBACK or PUBCOMP received). */
    @Override
    public @NotNull ListenableFuture<Void> releaseResource(final @NotNull String clientId, final int packetId) {
        // Removes the entry locally, then sends a QueueRemoveReplicationRequest with a null unique
        // id and this node's one-tick clock.
        return replicated(removeEntry(clientId, packetId), ignored -> {
            final TickCallback callback = new TickCallback(1, this);
            replicateRemove(new QueueRemoveReplicationRequest(clientId, packetId, null, clock()), callback);
            return callback;
        });
    }

    private @NotNull ListenableFuture<Void> removeEntry(final @NotNull String clientId, final int packetId) {
        // onQueueVoid throws away whatever the persistence returns.
        return onQueueVoid(clientId, "queue-remove", bucket -> queues.getIdentifierValue(clientId, packetId, bucket));
    }

    @Override
    public @NotNull ListenableFuture<Void> updateLimits(final @NotNull String clientId, final int packetId, final @NotNull Boolean retained,
                                                        final @Nullable Long timestamp, final @Nullable Long sequenceNumber) {
        // Delegates to releaseResource, so the same local removal runs, followed by replication
        // when a messenger is present; retained, timestamp and sequenceNumber are not read.
        return releaseResource(clientId, packetId);
    }

    /** The entry the marker names is to be sent again: its queue's scan restarts at it. */
    @Override
    public @NotNull ListenableFuture<Void> storeLinkAsync(final @NotNull String clientId, final @NotNull String markerId) {
        // Removes the marker locally first, then sends a
        // QueueRemoveInFlightMarkerReplicationRequest to the replicas.
        return replicated(removeMarker(clientId, markerId), ignored -> {
            final ProbeCallback callback = new ProbeCallback(1, this);
            replicateRemoveInFlightMarker(new QueueRemoveInFlightMarkerReplicationRequest(clientId, markerId, clock()), callback);
            return callback;
        });
    }

    private @NotNull ListenableFuture<Void> removeMarker(final @NotNull String clientId, final @NotNull String markerId) {
        return onQueueVoid(clientId, "queue-marker-remove", bucket -> {
            queues.resetSharedPacketId(clientId, markerId, bucket);
            return null;
        });
    }

    @Override
    public @NotNull ListenableFuture<Void> removeShared(final @NotNull String clientId, final @NotNull String sharedSubscription) {
        return replicated(removeSharedEntries(clientId, sharedSubscription), ignored -> {
            final LinkCallback callback = new LinkCallback(1, this);
            replicateSharedRemove(new QueueSharedRemoveReplicationRequest(clientId, sharedSubscription, clock()), callback);
            return callback;
        });
    }

    private @NotNull ListenableFuture<Void> removeSharedEntries(final @NotNull String clientId, final @NotNull String sharedSubscription) {
        // Keyed by the shared subscription name rather than the client id, so the task runs on the
        // shared queue's bucket; the client id goes in as the second argument.
        return onQueueVoid(sharedSubscription, "queue-remove-shared", bucket -> {
            queues.resetSharedPacketId(sharedSubscription, clientId, bucket);
            return null;
        });
    }

    @Override
    public @NotNull ListenableFuture<Void> clear(final @NotNull String queueId, final boolean shared) {
        // Clears the queue only on this node; unlike releaseResource, nothing is sent to the
        // replicas.
        return onQueueVoid(queueId, "queue-clear", bucket -> {
            queues.removeSubscriptions(queueId, shared, bucket, true);
            return null;
        });
    }

    /** The client's in-memory QoS 0 entries go with its connection. */
    @Override
    public @NotNull ListenableFuture<Void> clientDisconnected(final @NotNull String clientId, final boolean forceDisconnect) {
        return onQueueVoid(clientId, "queue-disconnect", bucket -> {
            // Passes false for shared, so only the client's own queue is touched; forceDisconnect
            // does not change what happens.
            queues.clearInflight(clientId, false, bucket);
            return null;
        });
    }

    @Override
    public int getSize(final @NotNull String queueId) {
        // Runs on the caller's thread, outside the bucket executor, so it returns whatever count
        // the persistence holds at that moment.
        return queues.getClientCount(queueId);
    }

    @Override
    public @NotNull ImmutableList<SubscriptionEntry> listSubscriptions(final @NotNull String queueId, final boolean shared) {
        // Blocks the caller until the bucket task finishes; Futures.getUnchecked rethrows a task
        // failure as an unchecked exception.
        return Futures.getUnchecked(onQueue(queueId, "queue-list", bucket -> queues.fetchSubscriptions(queueId, shared, bucket)));
    }

    @Override
    public @NotNull Iterable<QueueKey> setActive(final @NotNull BucketNodeFilter filter, final boolean active) {
        final List<QueueKey> result = new ArrayList<>();
        // The keys are listed on the caller's thread, not in a bucket task.
        for (final TopicKey key : queues.getClientKeys(filter, true)) {
            result.add(new QueueKey(key.getQueueId(), key.isShared()));
        }
        // With active true the listed keys join activeQueues, with false they leave it; either way
        // the caller gets an unmodifiable view of the same list.
        if (active) {
            activeQueues.addAll(result);
        } else {
            activeQueues.removeAll(result);
        }
        return Collections.unmodifiableList(result);
    }

    @Override
    public @NotNull ListenableFuture<Void> execute(final @NotNull BucketClearTask task) {
        // One task per bucket; each task handles only the keys whose id hashes to its bucket, so
        // each queue is cleared by its own bucket's writer.
        final List<ListenableFuture<Object>> futures = bucketExecutor.executeForAllBuckets(bucket -> {
            for (final TopicKey key : queues.getClientKeys(value -> ShardRouter.getBucketIndex(value, bucketCount) == bucket, false)) {
                queues.removeSubscriptions(key.getQueueId(), key.isShared(), bucket, true);
            }
            // The second listing, with true, is cleared the same way as the first, with false, so
            // the keys of both listings are covered.
            for (final TopicKey key : queues.getClientKeys(value -> ShardRouter.getBucketIndex(value, bucketCount) == bucket, true)) {
                queues.removeSubscriptions(key.getQueueId(), key.isShared(), bucket, true);
            }
            return null;
        }, "queue-clear-all");
        // Completes when every bucket task has succeeded; whenAllSucceed fails the result if any
        // bucket task fails.
        return Futures.whenAllSucceed(futures).call(() -> null, MoreExecutors.directExecutor());
    }

    @Override
    public @NotNull ListenableFuture<ResultHolder<ImmutableSet<SubscriptionGroup>>> fetchQueuedMessages(
            final @NotNull TopicTree topicTree, final @NotNull ResultHolder<ImmutableSet<SubscriptionGroup>> resultHolder,
            final boolean withPayloads) {
        // The holder's id is the bucket index, so one call reads one bucket; the holder's queue is
        // passed on to the persistence, and the same holder is returned with its value set.
        final int bucketIndex = resultHolder.getId();
        // Runs on that bucket's writer, so the read does not overlap writes to the bucket.
        return bucketExecutor.executeForBucket(bucketIndex, number -> {
            final ImmutableSet.Builder<SubscriptionGroup> groups = ImmutableSet.builder();
            // A queue is included when the topic tree matches at least one client id for its key.
            for (final Map.Entry<TopicKey, ImmutableList<SubscriptionEntry>> queue : queues.getSessionSubscriptions(
                    value -> topicTree.matchClientIds(value).iterator().hasNext(), bucketIndex, resultHolder.getQueue(), withPayloads).entrySet()) {
                // the group's flag tells a shared queue, which put stores as shared again
                groups.add(new SubscriptionGroup(queue.getKey().getQueueId(), queue.getKey().isShared(), new ClientRef(), queue.getValue()));
            }
            // The page is stored on the holder, which is also what the future completes with.
            resultHolder.setValue(groups.build());
            return resultHolder;
        }, "queue-replicate-all");
    }

    @Override
    public @NotNull ListenableFuture<ImmutableSet<Subscription>> fetchSubscriptions(final @NotNull TopicTree topicTree,
                                                                                   final @NotNull ResultHolder<ImmutableSet<Subscription>> resultHolder) {
        // The shared subscriptions with a queue on this node, one per shared queue the tree holds keys for.
        final List<ListenableFuture<List<Subscription>>> futures = bucketExecutor.executeForAllBuckets(bucket -> {
            final List<Subscription> subscriptions = new ArrayList<>();
            // Each bucket keeps only the keys that hash to it and that the tree matches.
            for (final TopicKey key : queues.getClientKeys(value -> ShardRouter.getBucketIndex(value, bucketCount) == bucket &&
                    topicTree.matchClientIds(value).iterator().hasNext(), true)) {
                subscriptions.add(new Subscription(key.getQueueId(), Qos.AT_LEAST_ONCE));
            }
            return subscriptions;
        }, "queue-shared-subscriptions");
        // allAsList fails if any bucket fails; the ImmutableSet merges equal subscriptions from
        // different buckets into one.
        return Futures.transform(Futures.allAsList(futures), lists -> {
            final ImmutableSet.Builder<Subscription> result = ImmutableSet.builder();
            lists.forEach(result::addAll);
            return result.build();
        }, MoreExecutors.directExecutor());
    }

    // QueuedMessageStore

    @Override
    public @NotNull ListenableFuture<Void> addMessage(final @NotNull String queueId, final boolean shared, final @NotNull PublishMessage publish,
                                                      final boolean retained, final boolean preserveSubscriptionIdentifiers) {
        // Import path: adds like the owner add, with DISCARD and queued count 0, but never
        // replicates.
        return onQueueVoid(queueId, "queue-import", bucket ->
                add(queueId, shared, publish, ConnectionRegistry.ConnectionEntry.DISCARD, retained, bucket, 0));
    }

    @Override
    public @NotNull SubscriptionGroup buildQueueItem(final @NotNull String queueId, final boolean persistent,
                                                     final @NotNull List<SubscriptionEntry> entries, final @Nullable ClientRef clock,
                                                     final boolean enabled) {
        // Only builds the value; the queues are not touched.
        final SubscriptionGroup group = new SubscriptionGroup(queueId, persistent, clock, entries);
        group.setEnabled(enabled);
        return group;
    }

    @Override
    public @NotNull ListenableFuture<Void> put(final @NotNull String queueId, final boolean persistent, final @NotNull List<SubscriptionEntry> entries,
                                               final @Nullable ClientRef clock, final boolean enabled) {
        return onQueueVoid(queueId, "queue-put-all", bucket -> {
            // The copy is made when the task runs on the bucket writer, not at call time, so the
            // caller must not change entries before the future completes.
            queues.storeLink(queueId, persistent, ImmutableList.copyOf(entries), bucket);
            return null;
        });
    }

    @Override
    public @NotNull ListenableFuture<Void> remove(final @NotNull String clientId, final int packetId, final @Nullable String uniqueId,
                                                  final @NotNull ClientRef clock) {
        // The unique id and clock are not used: removal is by packet id alone, and nothing is
        // replicated.
        return removeEntry(clientId, packetId);
    }

    /** Removes the entry of the publish (its unique id) at or after the store index. */
    @Override
    public @NotNull ListenableFuture<Void> removePublish(final @NotNull QueueRemovePublishReplicationRequest request) {
        return onQueueVoid(request.clientId, "queue-remove-publish-replica", bucket -> {
            // The TopicKey pairs the client id with the request's shared flag, so the entry is
            // looked up under the matching kind of queue.
            queues.storePublish(new TopicKey(request.clientId, request.shared), request.packetId, request.topic, request.context, bucket);
            return null;
        });
    }

    /** Removes the persisted entries of the topics (unique ids) and the in-memory ones of the shared topics. */
    @Override
    public @NotNull ListenableFuture<Void> removePublishesBatched(final @NotNull QueueRemovePublishBatchedReplicationRequest request) {
        return onQueueVoid(request.getClientId(), "queue-remove-publishes-replica", bucket -> {
            // Runs on the bucket of the request's client id; the persisted topics and the shared
            // topics are handled in one task.
            queues.storeSubscriptions(new TopicKey(request.getClientId(), request.isShared()), 0L, request.getTopics(),
                    request.getSharedTopics(), bucket);
            return null;
        });
    }

    @Override
    public @NotNull ListenableFuture<Void> removeQueuedMessages(final @NotNull String clientId, final @NotNull String uniqueId,
                                                                final @NotNull ClientRef clock) {
        // The unique id names the marker, so this is the local step of storeLinkAsync without its
        // replication.
        return removeMarker(clientId, uniqueId);
    }

    @Override
    public @NotNull ListenableFuture<Void> removeQueuedMessages(final @NotNull String queueId, final boolean shared,
                                                                final @NotNull ClientRef clock) {
        return onQueueVoid(queueId, "queue-remove-qos0", bucket -> {
            // Unlike clientDisconnected, the shared flag comes from the caller.
            queues.clearInflight(queueId, shared, bucket);
            return null;
        });
    }

    @Override
    public @NotNull ListenableFuture<Void> removeShared(final @NotNull String clientId, final @NotNull String sharedSubscription,
                                                       final @NotNull ClientRef clock) {
        // The local step of removeShared, without replication.
        return removeSharedEntries(clientId, sharedSubscription);
    }

    @Override
    public @NotNull ListenableFuture<Void> storeSession(final @NotNull String queueId, final boolean shared,
                                                       final @NotNull ImmutableIntArray packetIds, final @NotNull ImmutableList<String> uniqueIds,
                                                       final @NotNull ImmutableList<String> senders, final @NotNull ClientRef clock,
                                                       final @Nullable String sharedGroup) {
        return onQueueVoid(queueId, "queue-read-new-replica", bucket -> {
            // Local only; the persistence gets the packet ids, the senders and the shared group.
            queues.storeIds(queueId, shared, packetIds, senders, sharedGroup, bucket);
            return null;
        });
    }

    @Override
    public @NotNull ListenableFuture<Void> storeSession(final @NotNull String clientId, final int packetId, final @Nullable String uniqueId,
                                                       final @NotNull ClientRef clock, final @Nullable Boolean retained,
                                                       final @Nullable Long timestamp, final @Nullable Long sequenceNumber) {
        // Reuses the owner-side pubrel step without replication and drops the unique id it
        // returns.
        return Futures.transform(pubrel(clientId, packetId), ignored -> null, MoreExecutors.directExecutor());
    }

    /** Clears the queue; the clock of the request is not needed here. */
    public @NotNull ListenableFuture<Void> clearQueue(final @NotNull String queueId, final boolean shared,
                                                      final @NotNull ClientRef clock) {
        // The same local clear as clear(queueId, shared), with no replication.
        return clear(queueId, shared);
    }

    // Sending queue requests to the other nodes: the routing callbacks (app.routing) send their
    // request again through these, and hear the outcome themselves.

    @Inject
    private @Nullable ClusterMessenger clusterMessenger;

    /**
     * Gives the node responsible for a key and the size that sendToReplicas passes to queryKeys.
     */
    @Inject
    @ClusterQualifier
    private @Nullable BucketRegistry clusterBuckets;

    /** Sends the request to the node that owns the queue of the key. */
    private <RQ extends ClusterMessage> void sendToOwner(final @NotNull RQ request, final @NotNull String key,
                                                         final @NotNull FutureResponseCallback<Void, RQ> callback) {
        // The owner is looked up by key in the cluster bucket registry; the callback hears the
        // outcome of this single request.
        clusterMessenger.<Void, RQ>sendRequestAsync(request, clusterBuckets.getResponsibleNode(key), Void.class)
                .addCallback(callback);
    }

    /**
     * Sends the replication request to the other nodes that hold the request's key; the callback
     * made by the given one for that many nodes counts their answers, and a request with no other
     * node to go to is done at once.
     */
    @SuppressWarnings({"rawtypes", "unchecked"})
    private void sendToReplicas(final @NotNull KeyedRequest request, final @NotNull CountdownCallback callbackFactory) {
        // Copied into a HashSet so duplicates merge and this node can be taken out: nodes {A,B,C}
        // asked on node A leave {B,C}, and the callback is made for 2 answers.
        final Set<String> nodes = new HashSet<>(clusterMessenger.queryKeys(request.getRequestName(), clusterBuckets.size()));
        nodes.remove(clusterMessenger.getClusterName());
        // With no other holder, the factory's own future is set here, so a caller waiting on it
        // still completes.
        if (nodes.isEmpty()) {
            callbackFactory.getFuture().set(null);
            return;
        }
        // The callback is sized to the node count before the first request is sent.
        final CountdownCallback callback = callbackFactory.createCallback(nodes.size());
        for (final String node : nodes) {
            clusterMessenger.sendRequestAsync(request, node, Void.class).addCallback(callback);
        }
    }

    /** The clock a replicated change carries: one tick of this node. */
    private @NotNull ClientRef clock() {
        // Each call builds a new clock {thisNode=1}; no count is kept between calls, so every
        // replicated change carries the same one-tick value.
        return new ClientRef().increment(clusterMessenger.getClusterName());
    }

    /**
     * Completes with the local result once the change it made has gone on to the queue's replicas:
     * replicate sends it (with the callback it returns; null when there is nothing to send).
     */
    private <T> @NotNull ListenableFuture<T> replicated(final @NotNull ListenableFuture<T> local,
                                                        final @NotNull Function<T, CountdownCallback> replicate) {
        if (clusterMessenger == null) {
            return local;
        }
        // Replication starts only after the local change has succeeded; a local failure skips it
        // and fails the returned future.
        return Futures.transformAsync(local, result -> {
            final CountdownCallback callback = replicate.apply(result);
            // A null callback completes with the local result at once; otherwise the result waits
            // for the callback's future, and a failed replication fails the returned future.
            return callback == null ? Futures.immediateFuture(result)
                    : Futures.transform(callback.getFuture(), ignored -> result, MoreExecutors.directExecutor());
        }, MoreExecutors.directExecutor());
    }

    /**
     * The request's name is used as the routing key for the owner lookup.
     */
    public void add(final @NotNull QueueAddRequest request, final @NotNull FutureResponseCallback<Void, QueueAddRequest> callback) {
        sendToOwner(request, request.getRequestName(), callback);
    }

    public void batchedAdd(final @NotNull QueueBatchedAddRequest request,
                           final @NotNull FutureResponseCallback<Void, QueueBatchedAddRequest> callback) {
        sendToOwner(request, request.getRequestName(), callback);
    }

    public void publishAvailable(final @NotNull PublishAvailableRequest request,
                                 final @NotNull FutureResponseCallback<Void, PublishAvailableRequest> callback) {
        // Routed by client id rather than by the request name.
        sendToOwner(request, request.getClientId(), callback);
    }

    /**
     * This method and the replicate methods below all fan out through sendToReplicas in the same
     * way; only the request type differs.
     */
    public void process(final @NotNull SharedQueueAddReplicationRequest request, final @NotNull CountdownCallback callback) {
        sendToReplicas(request, callback);
    }

    public void replicateAdd(final @NotNull QueueAddReplicationRequest request, final @NotNull CountdownCallback callback) {
        sendToReplicas(request, callback);
    }

    public void replicateBatchedAdd(final @NotNull QueueBatchedAddReplicationRequest request, final @NotNull CountdownCallback callback) {
        sendToReplicas(request, callback);
    }

    public void replicatePubrel(final @NotNull QueuePubrelReplicationRequest request, final @NotNull CountdownCallback callback) {
        sendToReplicas(request, callback);
    }

    public void replicateRemove(final @NotNull QueueRemoveReplicationRequest request, final @NotNull CountdownCallback callback) {
        sendToReplicas(request, callback);
    }

    public void replicateRemovePublish(final @NotNull QueueRemovePublishReplicationRequest request, final @NotNull CountdownCallback callback) {
        sendToReplicas(request, callback);
    }

    public void replicateRemovePublishBatched(final @NotNull QueueRemovePublishBatchedReplicationRequest request,
                                              final @NotNull CountdownCallback callback) {
        sendToReplicas(request, callback);
    }

    public void replicateRemoveAllQos0Messages(final @NotNull QueueRemoveAllQos0MessageReplicationRequest request,
                                               final @NotNull CountdownCallback callback) {
        sendToReplicas(request, callback);
    }

    public void replicateRemoveInFlightMarker(final @NotNull QueueRemoveInFlightMarkerReplicationRequest request,
                                              final @NotNull CountdownCallback callback) {
        sendToReplicas(request, callback);
    }

    public void replicateSharedRemove(final @NotNull QueueSharedRemoveReplicationRequest request, final @NotNull CountdownCallback callback) {
        sendToReplicas(request, callback);
    }

    public void replicateClear(final @NotNull QueueClearReplicationRequest request, final @NotNull CountdownCallback callback) {
        sendToReplicas(request, callback);
    }

    public void replicateReadNew(final @NotNull QueueReadNewReplicationRequest request, final @NotNull CountdownCallback callback) {
        sendToReplicas(request, callback);
    }
}
