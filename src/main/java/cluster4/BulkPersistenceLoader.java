/*
 * Replicates the contents of this node's persistence stores to other cluster members bucket by
 * bucket, and clears those stores. Each restore method reads persistence.bucket.count, makes one
 * SettableFuture per bucket (per bucket and client on some paths), starts the matching per-bucket
 * method and returns FutureUtils.allAsList over those futures. A per-bucket method clears its
 * ResultHolder and submits a labelled task to taskQueue. That task fetches a page from a store and
 * hands it to a replication callback, together with the outer future, a task-local future and this
 * loader, then returns the local future. Clear methods do nothing while this node is in
 * MERGE_MINORITY state.
 */
package cluster4;

import subscription.ClientSessionSubscriptionReplicationRequest;

import app.topictree.TopicTreeReplicateSegmentRequest;

import callback.IterationAction;
import callback.StopIterationCallback;

import config2.ConfigReader;

import tree.NamedMap;
import services.TopicTreeService;

import clientqueue.AsyncPersistence;
import app.client.Subscription;
import clientqueue.SubscriptionGroup;

import app.clientsession.PersistenceService;
import app.clientsession.SubscriptionStore2;
import app.clientsession.SubscriptionTarget;

import attributestore.AttributeStore;

import channel.ClientChannelRegistry;

import app.cluster4.ClusterContext;

import app.clientevents.ClientEventService2;

import app.flow.AsyncFlowStore;
import app.flow.ClientPacketIds;

import filestore.ChangeQueue;

import dispatch.DispatchBatch;
import payload.PayloadReader;

import app.guice.annotations.PoolExecutor;

import app.futures.ConsumerCallback;
import app.futures.FutureUtils;

import app.replication.callback.ClientQueueReplication;
import app.replication.callback.NodeVersionDispatchTask;
import app.replication.callback.ReplicationTask;
import app.replication.callback.ResultCallback;
import app.replication.callback.SimpleReplication;
import app.replication.callback.TaggedReplication;
import app.replication.callback.TopicDispatchTask;
import app.replication.callback.VersionedReplication;

import cluster5.ClusterMessenger;

import consumer.SharedSubscriptionService;

import matcher.BucketClearTask;
import matcher.ExportStateTracker;
import matcher.StringMatcher;
import matcher.TopicSplitter;
import matcher.TopicTree;

import bucket.BucketRegistry;

import ixtador.IxtaDorPutAllRequest;

import qualifiers.ClusterQualifier;

import retained3.AsyncRetainedStore;
import retained3.RetainedEntry;

import session.request.ClientSessionReplicationRequest;

import attribute.AttributeReplicationRequest;

import futures.StopHandler;

import app.cluster4.ClusterSerializer;

import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;
import com.google.common.util.concurrent.FutureCallback;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.ListeningExecutorService;
import com.google.common.util.concurrent.MoreExecutors;
import com.google.common.util.concurrent.SettableFuture;
import com.google.inject.Inject;
import com.hivemq.bootstrap.ioc.lazysingleton.LazySingleton;
import com.hivemq.extension.sdk.api.annotations.NotNull;

import java.util.Set;

/**
 * All fields are final injected collaborators, so the loader keeps no per-call state of its own;
 * each call's progress lives in the futures and ResultHolders that call creates.
 */
@LazySingleton
public class BulkPersistenceLoader {

    @NotNull private final AsyncRetainedStore telmeLinStore;
    @NotNull private final TopicTreeService topicTreeStore;
    @NotNull private final PersistenceService clientSessionStore;
    @NotNull private final SubscriptionStore2 sessionSubscriptionStore;
    @NotNull private final AttributeStore sessionAttributeStore;
    @NotNull private final AsyncPersistence queuedMessageStore;
    @NotNull private final BucketRegistry persistenceConfig;
    @NotNull private final ClusterMessenger messageSender;
    /**
     * Used only when building the ExportStateTracker requests of clearSessionSubscriptions and
     * clearClientSessions.
     */
    @NotNull private final ClientChannelRegistry clusterState;
    /**
     * Supplies the serializer whose getCount() sets the bucket count of every clear request,
     * independent of the persistence.bucket.count setting that the restore methods read.
     */
    @NotNull private final ClusterContext limitsProvider;
    /**
     * Pool executor passed to the replication callbacks and to sendRequestAsyncWithExecutor; all
     * local future chaining in this class uses directExecutor instead.
     */
    @NotNull private final ListeningExecutorService executorService;
    @NotNull private final ConfigReader configurationReader;
    /**
     * Answers the version checks that choose or skip replication paths (checkVersion for a set of
     * clients, checkClientVersion for one client), and is also handed to several callbacks.
     */
    @NotNull private final ClusterStore clusterMembership;
    @NotNull private final AsyncFlowStore incomingMessageStore;
    @NotNull private final ClientEventService2 sessionRemover;
    @NotNull private final PayloadReader payloadReader;
    /**
     * Every store fetch goes through submit, which takes a callable returning a future, an
     * executor and a label naming the kind of data; in the bucket methods the returned future is
     * the task-local one.
     */
    @NotNull private final ReplicationBatchProcessor taskQueue;
    @NotNull private final SharedSubscriptionService topicTreeCleaner;
    /**
     * Consulted only by isMergeMinority.
     */
    @NotNull private final ClusterManager mergeMinorityChecker;

    /**
     * The serializerProvider parameter is stored in limitsProvider; other parameters map to the
     * fields of the same meaning in the order assigned below.
     */
    @Inject
    BulkPersistenceLoader(
        @NotNull AsyncRetainedStore telmeLinStore,
        @NotNull PersistenceService ClientSessionStore,
        @NotNull SubscriptionStore2 SessionSubscriptionStore,
        @NotNull TopicTreeService topicTreeStore,
        @NotNull AttributeStore sessionAttributeStore,
        @NotNull AsyncPersistence queuedMessageStore,
        @ClusterQualifier @NotNull BucketRegistry persistenceConfig,
        @NotNull ClusterMessenger messageSender,
        @NotNull ClientChannelRegistry clusterState,
        @NotNull ClusterContext serializerProvider,
        @PoolExecutor @NotNull ListeningExecutorService executorService,
        @NotNull ConfigReader configurationReader,
        @NotNull ClusterStore clusterMembership,
        @NotNull AsyncFlowStore incomingMessageStore,
        @NotNull ClientEventService2 sessionRemover,
        @NotNull PayloadReader payloadReader,
        @NotNull ReplicationBatchProcessor taskQueue,
        @NotNull SharedSubscriptionService topicTreeCleaner,
        @NotNull ClusterManager mergeMinorityChecker) {
        this.telmeLinStore = telmeLinStore;
        this.topicTreeStore = topicTreeStore;
        this.clientSessionStore = ClientSessionStore;
        this.sessionSubscriptionStore = SessionSubscriptionStore;
        this.sessionAttributeStore = sessionAttributeStore;
        this.queuedMessageStore = queuedMessageStore;
        this.persistenceConfig = persistenceConfig;
        this.messageSender = messageSender;
        this.clusterState = clusterState;
        this.limitsProvider = serializerProvider;
        this.executorService = executorService;
        this.configurationReader = configurationReader;
        this.clusterMembership = clusterMembership;
        this.incomingMessageStore = incomingMessageStore;
        this.sessionRemover = sessionRemover;
        this.payloadReader = payloadReader;
        this.taskQueue = taskQueue;
        this.topicTreeCleaner = topicTreeCleaner;
        this.mergeMinorityChecker = mergeMinorityChecker;
    }

    /**
     * Every bucket is submitted before this method returns; with 16 buckets the result is the
     * combined future from FutureUtils.allAsList over all 16 bucket futures. A failing
     * configuration read returns a failed future instead of throwing to the caller.
     */
    @NotNull
    public ListenableFuture<Void> restoreRetainedMessages(
            @NotNull Set<String> clientIds,
            @NotNull TopicTree topicTree) {
        try {
            int bucketCount = configurationReader.getInt("persistence.bucket.count");
            // Per-bucket read limit, carried in each ResultHolder together with that holder's
            // bucket index.
            int maxEntryCount = configurationReader.getInt("persistence.retained.batched.read.count");
            ImmutableList.Builder<ListenableFuture<Void>> builder = ImmutableList.builder();

            for (int index = 0; index < bucketCount; index++){
                SettableFuture<Void> future = SettableFuture.create();
                restoreRetainedMessagesBucket(
                        clientIds,
                        topicTree,
                        future,
                        new ResultHolder<>(index, maxEntryCount));
                builder.add(future);
            }
            return FutureUtils.allAsList(builder.build());
        } catch (Throwable t) {
            return Futures.immediateFailedFuture(t);
        }
    }

    /**
     * The outer future belongs to the caller of restoreRetainedMessages and is handed to the
     * callback; localFuture is what the submitted callable returns, and this method completes
     * neither of them except for the outer one on a synchronous throw.
     */
    public void restoreRetainedMessagesBucket(
            @NotNull Set<String> clientIds,
            @NotNull TopicTree topicTree,
            @NotNull SettableFuture<Void> future,
            @NotNull ResultHolder<ImmutableSet<RetainedEntry>> resultHolder) {
        // Clears any value already in the holder before the store is handed that holder for the
        // next fetch.
        resultHolder.setValue(null);
        taskQueue.submit(() -> {
            SettableFuture<Void> localFuture = SettableFuture.create();
            try {
                // The filter passes only topics that topicTree.split turns into at least one
                // element; a topic whose split array has length 0 is left out.
                Futures.addCallback(
                        telmeLinStore.fetchSetAsync(topic -> topicTree.split(topic).length > 0, resultHolder),
                        new NodeVersionDispatchTask(clientIds, future, localFuture, messageSender,
                                this, topicTree, executorService, clusterMembership),
                        MoreExecutors.directExecutor());
            } catch (Throwable t) {
                // A throw while starting the fetch or attaching the callback fails the outer
                // future; localFuture is still returned as it is.
                future.setException(t);
            }
            return localFuture;
        }, MoreExecutors.directExecutor(), "retained-messages");
    }

    /**
     * On a merge-minority node this returns an already completed future and touches nothing;
     * otherwise it removes retained entries with a BucketClearTask sized by the serializer's
     * count, and attaches failure logging to the returned future.
     */
    @NotNull
    public ListenableFuture<Void> clearRetainedMessages() {
        if (isMergeMinority()) {
            return Futures.immediateVoidFuture();
        }
        ListenableFuture<Void> future = telmeLinStore.removeAsync(newTopicTreeRequest(limitsProvider.getSerializer()));
        FutureUtils.logFailures(future);
        return future;
    }

    /**
     * Checks the clients against version 4.5.0 first. When the check reports any runningNodes, no
     * bucket is started and the result completes with null; only an empty runningNodes set leads
     * to per-bucket replication. A failed check fails the result.
     */
    @NotNull
    public ListenableFuture<Void> restorePayloads(
            @NotNull Set<String> clientIds,
            @NotNull TopicTree topicTree) {
        SettableFuture<Void> result = SettableFuture.create();
        Futures.addCallback(clusterMembership.checkVersion(clientIds, "4.5.0", MoreExecutors.directExecutor()), new FutureCallback<>() {
            @Override
            public void onSuccess(@NotNull ClusterStore.NodeSets nodes) {
                if (!nodes.runningNodes.isEmpty()) {
                    result.set(null);
                    return;
                }

                // Configuration is read inside the callback, so a failing read fails result
                // instead of escaping into the callback's executor.
                try {
                int numberBuckets = configurationReader.getInt("persistence.bucket.count");
                // Each bucket is bounded by the replication byte limit here, not by an entry count
                // as in the retained, session and topic-tree restores.
                int maxBytes = configurationReader.getInt("persistence.replication.byte-limit");
                ImmutableList.Builder<ListenableFuture<Void>> builder = ImmutableList.builder();

                for (int i = 0; i < numberBuckets; i++) {
                    ResultHolder<ImmutableSet<Subscription>> resultHolder = new ResultHolder<>(i, maxBytes);
                    SettableFuture<Void> future = SettableFuture.create();
                    restorePayloadsBucket(clientIds, topicTree, future, resultHolder);
                    builder.add(future);
                }
                // setFuture ties result to the combined bucket future, so result completes or
                // fails when that future does.
                result.setFuture(FutureUtils.allAsList(builder.build()));
                } catch (Throwable t) {
                    result.setException(t);
                }
            }

            @Override
            public void onFailure(@NotNull Throwable t) {
                result.setException(t);
            }
        }, MoreExecutors.directExecutor());
        return result;
    }

    /**
     * Same task shape as the retained bucket, but it fetches subscriptions for the whole topicTree
     * from queuedMessageStore and hands them to TopicDispatchTask, which receives no executor and
     * no membership store.
     */
    public void restorePayloadsBucket(
            @NotNull Set<String> clientIds,
            @NotNull TopicTree topicTree,
            @NotNull SettableFuture<Void> future,
            @NotNull ResultHolder<ImmutableSet<Subscription>> resultHolder) {
        resultHolder.setValue(null);
        taskQueue.submit(() -> {
            SettableFuture<Void> localFuture = SettableFuture.create();
            try {
                Futures.addCallback(
                        queuedMessageStore.fetchSubscriptions(topicTree, resultHolder),
                        new TopicDispatchTask(
                                clientIds,
                                topicTree,
                                future,
                                localFuture,
                                this,
                                messageSender),
                        MoreExecutors.directExecutor());
            } catch (Throwable t) {
                future.setException(t);
            }
            return localFuture;
        }, MoreExecutors.directExecutor(), "payloads");
    }

    /**
     * Streams payloads to one client chunk by chunk: read a batch, send it as one
     * IxtaDorPutAllRequest, and repeat with the same DispatchBatch until its cursor reports END or
     * the client answers STOP. Example: with three reads, chunks one and two are each followed,
     * after a non-STOP reply, by a recursive call; the third read reports END, so that chunk's
     * reply becomes the value of future directly.
     */
    public void streamPayloads(
            @NotNull String clientId,
            @NotNull SettableFuture<IterationAction> future,
            @NotNull DispatchBatch dispatchBatch) {
        try {
            // Payloads are reset to an empty list before each read, and checkNotNull afterwards
            // throws if the reader left them null.
            dispatchBatch.setPayloads(ImmutableList.of());
            ListenableFuture<DispatchBatch> batchFuture = payloadReader.readPayloads(dispatchBatch);
            Futures.addCallback(
                    batchFuture,
                    new ConsumerCallback<>(future, batch -> {
                        ImmutableList payloads = batch.getPayloads();
                        Preconditions.checkNotNull(payloads, "Payloads must be set at this point");
                        IxtaDorPutAllRequest chunkMessage = new IxtaDorPutAllRequest(payloads);

                        ListenableFuture<IterationAction> chunkFuture =
                                messageSender.sendRequestAsyncWithExecutor(chunkMessage, clientId, IterationAction.class, executorService)
                                        .withCallback(new StopIterationCallback());
                        // At END the last chunk's reply becomes the final result, so a STOP or a
                        // failure of that send reaches the caller unchanged.
                        if (batch.getCursorState() == ChangeQueue.CursorState.END) {
                            future.setFuture(chunkFuture);
                        } else {
                            Futures.addCallback(
                                    chunkFuture,
                                    new ConsumerCallback<>(future, iterationAction -> {
                                        // A null reply counts like any other non-STOP reply and
                                        // streaming continues; only STOP ends early, completing
                                        // future with STOP.
                                        if (iterationAction != null && iterationAction.equals(IterationAction.STOP)) {
                                            future.set(IterationAction.STOP);
                                        } else {
                                            // The recursive call reuses the same batch object for
                                            // the next readPayloads call.
                                            streamPayloads(clientId, future, batch);
                                        }
                                    }),
                                    MoreExecutors.directExecutor());
                        }
                    }),
                    MoreExecutors.directExecutor());
        } catch (Exception e) {
            // Only exceptions thrown synchronously while starting the read and attaching its
            // callback are caught here.
            future.setException(e);
        }
    }

    /**
     * A 4.5.4 version check picks one of two paths. With any runningNodes reported it queues one
     * task per bucket and client through queueTopicTreeBuckets; otherwise it starts one subtree
     * task per bucket and also awaits topicTreeCleaner.unsubscribeAll(). Configuration is read
     * before the check, so a failing read returns a failed future at once.
     */
    @NotNull
    public ListenableFuture<Void> restoreTopicTree(
            @NotNull Set<String> clientIds,
            @NotNull StringMatcher stringMatcher,
            @NotNull TopicSplitter topicSplitter) {
        try {
            int bucketCount = configurationReader.getInt("persistence.bucket.count");
            // Used only by the per-bucket subtree path below.
            int maxEntryCount = configurationReader.getInt("persistence.topic-tree.batched.read.count");

            return Futures.transformAsync(
                    clusterMembership.checkVersion(clientIds, "4.5.4", MoreExecutors.directExecutor()),
                    nodes -> {
                        ImmutableList.Builder<ListenableFuture<Void>> builder = ImmutableList.builder();
                        if (!nodes.runningNodes.isEmpty()) {
                            queueTopicTreeBuckets(clientIds, stringMatcher, bucketCount, builder);
                        } else {
                            for (int index = 0; index < bucketCount; index++){
                                SettableFuture<Void> future = SettableFuture.create();
                                restoreTopicTreeSubtree(
                                        clientIds,
                                        topicSplitter,
                                        future,
                                        new ResultHolder<>(index, maxEntryCount));
                                builder.add(future);
                            }
                            // The unsubscribeAll future is combined with the bucket futures, and
                            // only on this path.
                            builder.add(topicTreeCleaner.unsubscribeAll());
                        }
                        return FutureUtils.allAsList(builder.build());
                    },
                    MoreExecutors.directExecutor());
        } catch (Throwable t) {
            return Futures.immediateFailedFuture(t);
        }
    }

    /**
     * Queues one task per bucket and client pair; 16 buckets and 3 clients give 48 tasks. Each
     * future is added to the builder when its task is queued, and the task returns that same
     * future to the queue.
     */
    private void queueTopicTreeBuckets(
            @NotNull Set<String> clientIds,
            @NotNull StringMatcher stringMatcher,
            int bucketCount,
            @NotNull ImmutableList.Builder<ListenableFuture<Void>> builder) {
        for (int index = 0; index < bucketCount; index++){
            // Copies the loop counter into an effectively final local, because the submitted
            // lambda cannot capture index itself.
            int bucketIndex = index;
            for (String clientIdentifier : clientIds) {
                SettableFuture<Void> future = SettableFuture.create();
                builder.add(future);
                taskQueue.submit(() -> {
                    restoreTopicTreeBucket(clientIdentifier, stringMatcher, future, bucketIndex);
                    return future;
                }, MoreExecutors.directExecutor(), "topic-tree");
            }
        }
    }

    /**
     * Fetches one bucket of the topic tree for one client, sends it as a single
     * TopicTreeReplicateSegmentRequest to that client, and completes future with the outcome of
     * that send. Unlike the other bucket methods it does not submit to taskQueue itself;
     * queueTopicTreeBuckets does that and uses future as the task's future.
     */
    public void restoreTopicTreeBucket(
            @NotNull String clientId,
            @NotNull StringMatcher stringMatcher,
            @NotNull SettableFuture<Void> future,
            int bucketIndex) {
        Futures.addCallback(
                topicTreeStore.fetchTopicTreeBucket(stringMatcher, bucketIndex, clientId),
                new FutureCallback() {
                    public void handleSets(@NotNull ImmutableSet<NamedMap> treeSubtrees) {
                        try {
                            TopicTreeReplicateSegmentRequest request =
                                    new TopicTreeReplicateSegmentRequest(treeSubtrees);
                            ListenableFuture<IterationAction> requestFuture =
                                    messageSender.sendRequestAsyncWithExecutor(
                                            request,
                                            clientId,
                                            IterationAction.class,
                                            executorService)
                                            .withCallback(new StopHandler());
                            ListenableFuture<Void> aggregate =
                                    FutureUtils.toVoidFuture(requestFuture);

                            // StopHandler is attached to the send, toVoidFuture drops the
                            // IterationAction value, and setFuture makes future follow the result.
                            future.setFuture(aggregate);
                        } catch (Exception e) {
                            // A failure while building or sending the request fails future
                            // directly.
                            future.setException(e);
                        }
                    }

                    @Override
                    public void onFailure(@NotNull Throwable throwable) {
                        future.setException(throwable);
                    }

                    @Override
                    public void onSuccess(Object o) {
                        handleSets((ImmutableSet<NamedMap>) o);
                    }
                },
                MoreExecutors.directExecutor());
    }

    /**
     * Bucket task for the path taken when no runningNodes are reported: reads subtrees, a map from
     * string keys to sets of SubscriptionTarget, from sessionSubscriptionStore via topicSplitter
     * and passes them to ReplicationTask, which also receives the configuration reader.
     */
    public void restoreTopicTreeSubtree(
            @NotNull Set<String> clientIds,
            @NotNull TopicSplitter topicSplitter,
            @NotNull SettableFuture<Void> future,
            @NotNull ResultHolder<ImmutableMap<String, Set<SubscriptionTarget>>> resultHolder) {
        resultHolder.setValue(null);
        taskQueue.submit(() -> {
            SettableFuture<Void> localFuture = SettableFuture.create();
            try {
                Futures.addCallback(
                        sessionSubscriptionStore.fetchSubtrees(topicSplitter, resultHolder),
                        new ReplicationTask(
                                clientIds, future, localFuture, messageSender, this,
                                topicSplitter, executorService, configurationReader),
                        MoreExecutors.directExecutor());
            } catch (Throwable t) {
                future.setException(t);
            }
            return localFuture;
        }, MoreExecutors.directExecutor(), "topic-tree");
    }

    /**
     * Same merge-minority guard and BucketClearTask request as clearRetainedMessages, run through
     * topicTreeStore.execute.
     */
    @NotNull
    public ListenableFuture<Void> clearTopicTree() {
        if (isMergeMinority()) {
            return Futures.immediateVoidFuture();
        }
        ListenableFuture<Void> future = topicTreeStore.execute(newTopicTreeRequest(limitsProvider.getSerializer()));
        FutureUtils.logFailures(future);
        return future;
    }

    /**
     * Same bucket fan-out as restoreRetainedMessages, with persistence.batched.read.count as the
     * per-bucket limit; the client session, session attribute and incoming flow restores read that
     * same key.
     */
    @NotNull
    public ListenableFuture<Void> restoreSessionSubscriptions(
            @NotNull Set<String> clientIds,
            @NotNull TopicTree topicTree) {
        try {
            int bucketCount = configurationReader.getInt("persistence.bucket.count");
            int maxEntryCount = configurationReader.getInt("persistence.batched.read.count");
            ImmutableList.Builder<ListenableFuture<Void>> builder = ImmutableList.builder();

            for (int index = 0; index < bucketCount; index++) {
                SettableFuture<Void> future = SettableFuture.create();
                restoreSessionSubscriptionsBucket(
                        clientIds,
                        topicTree,
                        future,
                        new ResultHolder<>(index, maxEntryCount));
                builder.add(future);
            }
            return FutureUtils.allAsList(builder.build());
        } catch (Throwable t) {
            return Futures.immediateFailedFuture(t);
        }
    }

    /**
     * Fetches session subscriptions for the topic tree and hands them to SimpleReplication; no
     * version check happens on this path.
     */
    public void restoreSessionSubscriptionsBucket(
            @NotNull Set<String> clientIds,
            @NotNull TopicTree topicTree,
            @NotNull SettableFuture<Void> future,
            @NotNull ResultHolder<ImmutableSet<ClientSessionSubscriptionReplicationRequest>> resultHolder) {
        resultHolder.setValue(null);
        taskQueue.submit(() -> {
            SettableFuture<Void> localFuture = SettableFuture.create();
            try {
                Futures.addCallback(
                        sessionSubscriptionStore.fetchSubscriptions(topicTree, resultHolder),
                        new SimpleReplication(clientIds, future, localFuture, messageSender,
                                this, topicTree, executorService),
                        MoreExecutors.directExecutor());
            } catch (Throwable t) {
                future.setException(t);
            }
            return localFuture;
        }, MoreExecutors.directExecutor(), "session-subscriptions");
    }

    /**
     * Builds an ExportStateTracker instead of a BucketClearTask; besides the serializer-based
     * bucket count it also receives clusterState.
     */
    @NotNull
    public ListenableFuture<Void> clearSessionSubscriptions() {
        if (isMergeMinority()) {
            return Futures.immediateVoidFuture();
        }
        int bucketCount = limitsProvider.getSerializer().getCount();
        ExportStateTracker request = new ExportStateTracker(
                messageSender, persistenceConfig, bucketCount, clusterState);
        ListenableFuture<Void> future = sessionSubscriptionStore.removeSubscriptionsByFilter(request);
        FutureUtils.logFailures(future);
        return future;
    }

    /**
     * Fan-out identical to restoreSessionSubscriptions; only the bucket method it starts differs.
     */
    @NotNull
    public ListenableFuture<Void> restoreClientSessions(
            @NotNull Set<String> clientIds,
            @NotNull TopicTree topicTree) {
        try {
            int bucketCount = configurationReader.getInt("persistence.bucket.count");
            int maxEntryCount = configurationReader.getInt("persistence.batched.read.count");
            ImmutableList.Builder<ListenableFuture<Void>> builder = ImmutableList.builder();

            for (int index = 0; index < bucketCount; index++) {
                SettableFuture<Void> future = SettableFuture.create();
                restoreClientSessionsBucket(
                        clientIds,
                        topicTree,
                        future,
                        new ResultHolder<>(index, maxEntryCount));
                builder.add(future);
            }
            return FutureUtils.allAsList(builder.build());
        } catch (Throwable t) {
            return Futures.immediateFailedFuture(t);
        }
    }

    /**
     * Calls clientSessionStore.removeSubscriptions with a client filter and the holder; the filter
     * passes a client id only when topicTree.matchClientIds yields at least one match, so an empty
     * iterator leaves that client out. Results go to VersionedReplication, which also gets
     * clusterMembership.
     */
    public void restoreClientSessionsBucket(
            @NotNull Set<String> clientIds,
            @NotNull TopicTree topicTree,
            @NotNull SettableFuture<Void> future,
            @NotNull ResultHolder<ImmutableSet<ClientSessionReplicationRequest>> resultHolder) {
        resultHolder.setValue(null);
        taskQueue.submit(() -> {
            SettableFuture<Void> localFuture = SettableFuture.create();
            try {
                Futures.addCallback(
                        clientSessionStore.removeSubscriptions(clientId -> topicTree.matchClientIds(clientId).iterator().hasNext(), resultHolder),
                        new VersionedReplication(clientIds, topicTree, future, localFuture, messageSender,
                                this, executorService, clusterMembership),
                        MoreExecutors.directExecutor());
            } catch (Throwable t) {
                future.setException(t);
            }
            return localFuture;
        }, MoreExecutors.directExecutor(), "client-sessions");
    }

    /**
     * Uses the same removeSubscriptions method as the bucket restore, here with an
     * ExportStateTracker instead of a filter and holder.
     */
    @NotNull
    public ListenableFuture<Void> clearClientSessions() {
        if (isMergeMinority()) {
            return Futures.immediateVoidFuture();
        }
        int bucketCount = limitsProvider.getSerializer().getCount();
        ExportStateTracker request = new ExportStateTracker(
                messageSender, persistenceConfig, bucketCount, clusterState);
        ListenableFuture<Void> future = clientSessionStore.removeSubscriptions(request);
        FutureUtils.logFailures(future);
        return future;
    }

    @NotNull
    public ListenableFuture<Void> restoreSessionAttributes(
            @NotNull Set<String> clientIds,
            @NotNull TopicTree topicTree) {
        try {
            int bucketCount = configurationReader.getInt("persistence.bucket.count");
            int maxEntryCount = configurationReader.getInt("persistence.batched.read.count");
            ImmutableList.Builder<ListenableFuture<Void>> builder = ImmutableList.builder();

            for (int index = 0; index < bucketCount; index++) {
                SettableFuture<Void> future = SettableFuture.create();
                restoreSessionAttributesBucket(
                        clientIds,
                        topicTree,
                        future,
                        new ResultHolder<>(index, maxEntryCount));
                builder.add(future);
            }
            return FutureUtils.allAsList(builder.build());
        } catch (Throwable t) {
            return Futures.immediateFailedFuture(t);
        }
    }

    /**
     * Pages attributes with queryPage, using the same at-least-one-match client filter as the
     * session restore, and passes them to ClientQueueReplication.
     */
    public void restoreSessionAttributesBucket(
            @NotNull Set<String> clientIds,
            @NotNull TopicTree topicTree,
            @NotNull SettableFuture<Void> future,
            @NotNull ResultHolder<ImmutableSet<AttributeReplicationRequest>> resultHolder) {
        resultHolder.setValue(null);
        taskQueue.submit(() -> {
            SettableFuture<Void> localFuture = SettableFuture.create();
            try {
                Futures.addCallback(
                        sessionAttributeStore.queryPage(clientId -> topicTree.matchClientIds(clientId).iterator().hasNext(), resultHolder),
                        new ClientQueueReplication(clientIds, topicTree, future, localFuture, messageSender,
                                this, executorService),
                        MoreExecutors.directExecutor());
            } catch (Throwable t) {
                future.setException(t);
            }
            return localFuture;
        }, MoreExecutors.directExecutor(), "session-attributes");
    }

    /**
     * Builds its BucketClearTask inline with the same arguments newTopicTreeRequest uses, then
     * deletes through deleteAllMatching.
     */
    @NotNull
    public ListenableFuture<Void> clearSessionAttributes() {
        if (isMergeMinority()) {
            return Futures.immediateVoidFuture();
        }
        int bucketCount = limitsProvider.getSerializer().getCount();
        BucketClearTask request = new BucketClearTask(messageSender, persistenceConfig, bucketCount);
        ListenableFuture<Void> future = sessionAttributeStore.deleteAllMatching(request);
        FutureUtils.logFailures(future);
        return future;
    }

    /**
     * Each holder is bounded by the replication byte limit. Unlike restorePayloads there is no
     * version check up front; each bucket task runs its own.
     */
    @NotNull
    public ListenableFuture<Void> restoreQueuedMessages(
            @NotNull Set<String> clientIds,
            @NotNull TopicTree topicTree) {
        try {
            int bucketCount = configurationReader.getInt("persistence.bucket.count");
            int maxBytes = configurationReader.getInt("persistence.replication.byte-limit");
            ImmutableList.Builder<ListenableFuture<Void>> builder = ImmutableList.builder();

            for (int index = 0; index < bucketCount; index++) {
                ResultHolder<ImmutableSet<SubscriptionGroup>> resultHolder = new ResultHolder<>(index, maxBytes);
                SettableFuture<Void> future = SettableFuture.create();
                restoreQueuedMessagesBucket(clientIds, topicTree, future, resultHolder);
                builder.add(future);
            }
            return FutureUtils.allAsList(builder.build());
        } catch (Throwable t) {
            return Futures.immediateFailedFuture(t);
        }
    }

    /**
     * Each task runs its own 4.5.0 version check, so 16 buckets run the check 16 times. The
     * outcome only sets the flag passed to fetchQueuedMessages, true when any runningNodes are
     * reported; both outcomes replicate through TaggedReplication, which also gets the cluster
     * name.
     */
    public void restoreQueuedMessagesBucket(
            @NotNull Set<String> clientIds,
            @NotNull TopicTree topicTree,
            @NotNull SettableFuture<Void> future,
            @NotNull ResultHolder<ImmutableSet<SubscriptionGroup>> resultHolder) {
        try {
            // The try covers clearing the holder and the submit call; failures inside the version
            // callback are handled by onFailure instead.
            resultHolder.setValue(null);
            taskQueue.submit(() -> {
                SettableFuture<Void> localFuture = SettableFuture.create();
                Futures.addCallback(
                        clusterMembership.checkVersion(clientIds, "4.5.0", MoreExecutors.directExecutor()),
                        new FutureCallback<>() {
                            @Override
                            public void onSuccess(@NotNull ClusterStore.NodeSets nodeSets) {
                                ListenableFuture<ImmutableSet<SubscriptionGroup>> fetchFuture;
                                if (!nodeSets.runningNodes.isEmpty()) {
                                    fetchFuture = queuedMessageStore.fetchQueuedMessages(topicTree, resultHolder, true);
                                } else {
                                    fetchFuture = queuedMessageStore.fetchQueuedMessages(topicTree, resultHolder, false);
                                }
                                // BulkPersistenceLoader.this is needed below because a plain this
                                // inside the anonymous callback refers to the callback, not to the
                                // loader.
                                Futures.addCallback(
                                        fetchFuture,
                                        new TaggedReplication(clientIds, messageSender.getClusterName(), topicTree, future,
                                                localFuture, messageSender, BulkPersistenceLoader.this, executorService,
                                                persistenceConfig, clusterMembership),
                                        MoreExecutors.directExecutor());
                            }

                            @Override
                            public void onFailure(@NotNull Throwable t) {
                                // On a failed check the bucket's outer future fails and
                                // localFuture completes with null, so the future returned to
                                // taskQueue still completes.
                                future.setException(t);
                                localFuture.set(null);
                            }
                        },
                        MoreExecutors.directExecutor());
                return localFuture;
            }, MoreExecutors.directExecutor(), "queued-messages");
        } catch (Throwable t) {
            future.setException(t);
        }
    }

    /**
     * Guarded like the other clear methods; removes through queuedMessageStore.execute with the
     * serializer-sized BucketClearTask.
     */
    @NotNull
    public ListenableFuture<Void> clearQueuedMessages() {
        if (isMergeMinority()) {
            return Futures.immediateVoidFuture();
        }
        ListenableFuture<Void> future = queuedMessageStore.execute(newTopicTreeRequest(limitsProvider.getSerializer()));
        FutureUtils.logFailures(future);
        return future;
    }

    /**
     * Fans out with clients outer and buckets inner: 2 clients and 16 buckets give 32 futures, and
     * each holder carries its bucket index j and the entry limit. An empty client set gives
     * allAsList an empty list.
     */
    @NotNull
    public ListenableFuture<Void> restoreIncomingMessageFlows(@NotNull Set<String> clientIds) {
        try {
            int bucketCount = configurationReader.getInt("persistence.bucket.count");
            int maxEntryCount = configurationReader.getInt("persistence.batched.read.count");
            ImmutableList.Builder<ListenableFuture<Void>> builder = ImmutableList.builder();
            for (String clientId : clientIds) {
                for (int j = 0; j < bucketCount; j++) {
                    SettableFuture<Void> future = SettableFuture.create();
                    restoreIxveNia(
                            clientId,
                            future,
                            new ResultHolder<>(j, maxEntryCount));
                    builder.add(future);
                }
            }
            return FutureUtils.allAsList(builder.build());
        } catch (Throwable t) {
            return Futures.immediateFailedFuture(t);
        }
    }

    /**
     * Checks one client's version against 4.2.0 before any fetch. A negative result completes
     * future with null, which skips this client and bucket. Otherwise it clears the holder, then
     * submits a task that fetches the client's incoming messages and hands them to ResultCallback.
     */
    public void restoreIxveNia(
            @NotNull String clientId,
            @NotNull SettableFuture<Void> future,
            @NotNull ResultHolder<ImmutableSet<ClientPacketIds>> resultHolder) {
        try {
            Futures.addCallback(
                    clusterMembership.checkClientVersion(clientId, "4.2.0", MoreExecutors.directExecutor()),
                    new FutureCallback() {
                        public void handleCount(@NotNull Integer nodeCount) {
                            if (nodeCount < 0) {
                                future.set(null);
                            } else {
                                SettableFuture<Void> localFuture = SettableFuture.create();
                                // The holder is cleared only on the path that fetches; the skip
                                // path leaves it untouched.
                                resultHolder.setValue(null);
                                taskQueue.submit(() -> {
                                    Futures.addCallback(
                                            incomingMessageStore.fetchIncomingMessages(resultHolder, clientId),
                                            new ResultCallback(
                                                    clientId, future, localFuture, messageSender,
                                                    BulkPersistenceLoader.this, executorService),
                                            MoreExecutors.directExecutor());
                                    // localFuture is created before submit, and it is the value
                                    // the task returns; ResultCallback receives it too.
                                    return localFuture;
                                }, MoreExecutors.directExecutor(), "incoming-message-flow");
                            }
                        }

                        @Override
                        public void onFailure(Throwable throwable) {
                            future.setException(throwable);
                        }

                        // The callback is raw, so the Object result is cast to Integer before
                        // handleCount compares it with zero.
                        @Override
                        public void onSuccess(@NotNull Object o) {
                            handleCount((Integer) o);
                        }
                    },
                    MoreExecutors.directExecutor());
        } catch (Throwable t) {
            future.setException(t);
        }
    }

    /**
     * Unlike the other clears this one builds no bucket request; clearAll takes no argument.
     */
    @NotNull
    public ListenableFuture<Void> clearIncomingMessageFlows() {
        if (isMergeMinority()) {
            return Futures.immediateVoidFuture();
        }
        ListenableFuture<Void> future = incomingMessageStore.clearAll();
        FutureUtils.logFailures(future);
        return future;
    }

    /**
     * Calls sessionRemover.disconnectClients for the given clients, filtered to ids that topicTree
     * matches at least once, and maps the result to null so callers get a Void future. It has no
     * merge-minority guard.
     */
    @NotNull
    public ListenableFuture<Void> awaitSessionRemoval(
            @NotNull Set<String> clientIds,
            @NotNull TopicTree topicTree) {
        return Futures.transform(sessionRemover.disconnectClients(clientIds, clientId -> topicTree.matchClientIds(clientId).iterator().hasNext()), parts -> null, MoreExecutors.directExecutor());
    }

    /**
     * Guarded by isMergeMinority like the clear methods; the forceDisconnect future is returned
     * without the failure logging that those methods attach.
     */
    @NotNull
    public ListenableFuture<Void> removeAllSessions() {
        if (isMergeMinority()) {
            return Futures.immediateVoidFuture();
        }
        return sessionRemover.forceDisconnect(newTopicTreeRequest(limitsProvider.getSerializer()));
    }

    /**
     * Looks up this node's state by the cluster name; true only for MERGE_MINORITY. Every clear
     * method and removeAllSessions return an already completed future, with no side effects, when
     * it is true.
     */
    private boolean isMergeMinority() {
        return mergeMinorityChecker.getNodeState(messageSender.getClusterName()).equals(ClusterNodeState.MERGE_MINORITY);
    }

    /**
     * Shared request of the retained, topic-tree, queued-message and session-removal clears; its
     * bucket count comes from the serializer, not from configuration.
     */
    @NotNull
    private BucketClearTask newTopicTreeRequest(@NotNull ClusterSerializer serializer) {
        return new BucketClearTask(messageSender, persistenceConfig, serializer.getCount());
    }
}
