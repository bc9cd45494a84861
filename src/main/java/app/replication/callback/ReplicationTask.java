/*
 * Walks a paged cursor of subscriptions and replicates each page to the nodes that own its
 * topic-tree partitions. The targets of a page are grouped first by primary node key and then by
 * subscriber, and one TopicTreeReplicateAllRequest is sent per node. The combined replies decide
 * whether to stop or to ask the BulkPersistenceLoader for the next page. doneFuture tracks the
 * current page and endFuture tracks the whole walk. As a raw FutureCallback, onSuccess feeds each
 * delivered ResultHolder into replicatePage, and onFailure ends the walk with the error.
 */
package app.replication.callback;

import app.topictree.TopicTreeReplicateAllRequest;

import callback.IterationAction;

import callback.StopIterationCallback;

import cluster4.BulkPersistenceLoader;

import cluster4.ResultHolder;

import cluster5.ClusterMessenger;

import config2.ConfigReader;

import matcher.TopicSplitter;

import app.clientsession.SubscriptionTarget;

import app.replication.providers.TopicUtils;

import filestore.ChangeQueue;

import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.common.util.concurrent.FutureCallback;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.ListeningExecutorService;
import com.google.common.util.concurrent.MoreExecutors;
import com.google.common.util.concurrent.SettableFuture;
import com.hivemq.extension.sdk.api.annotations.NotNull;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ReplicationTask implements FutureCallback {
    private static final Logger logger = LoggerFactory.getLogger(ReplicationTask.class);

    @NotNull
    private final Set<String> topics;
    /**
     * Completes when the whole iteration ends, with null on a normal end or with the failure.
     */
    @NotNull private final SettableFuture<Void> endFuture;
    /**
     * Completes when the current page has settled, and is set to null even when the page fails.
     */
    @NotNull private final SettableFuture<Void> doneFuture;
    @NotNull private final ClusterMessenger authorizer;
    @NotNull private final BulkPersistenceLoader sender;
    @NotNull private final TopicSplitter topicSplitter;
    @NotNull private final ListeningExecutorService executor;
    /**
     * Supplies topic-tree.distribution-level, which is read again for every target.
     */
    @NotNull private final ConfigReader configuration;

    public ReplicationTask(
            @NotNull Set<String> topics,
            @NotNull SettableFuture<Void> endFuture,
            @NotNull SettableFuture<Void> doneFuture,
            @NotNull ClusterMessenger authorizer,
            @NotNull BulkPersistenceLoader sender,
            @NotNull TopicSplitter topicSplitter,
            @NotNull ListeningExecutorService executor,
            @NotNull ConfigReader configuration) {
        this.topics = topics;
        this.endFuture = endFuture;
        this.doneFuture = doneFuture;
        this.authorizer = authorizer;
        this.sender = sender;
        this.topicSplitter = topicSplitter;
        this.executor = executor;
        this.configuration = configuration;
    }

    public void replicatePage(@NotNull ResultHolder<ImmutableMap<String, Set<SubscriptionTarget>>> holder) {
        Preconditions.checkNotNull(holder, "Cursor must never be null");

        ImmutableMap<String, Set<SubscriptionTarget>> requestedData = holder.getValue();
        Preconditions.checkNotNull(requestedData, "requested data must never be null");

        // Only an END cursor with an empty page stops at once. An END cursor that still carries
        // data is sent like any other page.
        if (holder.getQueue().getState() == ChangeQueue.CursorState.END  && requestedData.isEmpty()) {
            doneFuture.set(null);
            endFuture.set(null);
            return;
        }

        // Nested map from primary node key to subscriber to targets. A target whose prefix splits
        // into several keys is added under each of them.
        final Map<String, HashMap<String, Set<SubscriptionTarget>>> batches = new HashMap<>();

        for (Map.Entry<String, Set<SubscriptionTarget>> entry : requestedData.entrySet()) {
            final String subscriber = entry.getKey();
            final Set<SubscriptionTarget> subscriptionTargets = entry.getValue();

            for (SubscriptionTarget target : subscriptionTargets) {

                String firstTopicLevels = TopicUtils.firstSegments(
                        target.getSubscription().getTopicFilter(),
                        this.configuration.getInt("topic-tree.distribution-level")
                );

                // Normalize the topics to be distributed among the nodes
                String[] primaryNodeKeys = topicSplitter.split(firstTopicLevels);

                for (String primaryNodeKey : primaryNodeKeys) {
                    batches.putIfAbsent(primaryNodeKey, new HashMap<>());
                    batches.get(primaryNodeKey).putIfAbsent(subscriber, new HashSet<>());
                    batches.get(primaryNodeKey).get(subscriber).add(target);
                }
            }
        }

        // If a page is not END but is empty, batches stays empty. allAsList then gets no futures
        // and succeeds with an empty list, and the allMatch below is true, so the iteration ends.
        final ImmutableList.Builder<ListenableFuture<IterationAction>> responseFutures = ImmutableList.builder();

        for (Map.Entry<String, HashMap<String, Set<SubscriptionTarget>>> entry : batches.entrySet()) {
            final String primaryNodeKey = entry.getKey();
            final HashMap<String, Set<SubscriptionTarget>> entryData = entry.getValue();

            // Node keys the messenger does not know count as STOP without sending anything.
            if (!authorizer.hasKey(primaryNodeKey)) {
                responseFutures.add(Futures.immediateFuture(IterationAction.STOP));
                continue;
            }

            responseFutures.add(sendBatch(primaryNodeKey, entryData));
        }

        final ListenableFuture<List<IterationAction>> batchFuture = Futures.allAsList(responseFutures.build());

        Futures.addCallback(
                batchFuture,
                new FutureCallback<List<IterationAction>>() {
                    @Override
                    public void onSuccess(@NotNull List<IterationAction> actions) {
                        // batchFuture has already succeeded here, so doneFuture completes with
                        // null at once.
                        doneFuture.setFuture(Futures.transform(
                                batchFuture,
                                list -> null,
                                MoreExecutors.directExecutor()));

                        // allMatch is true for an empty list. A single reply that is not STOP is
                        // enough to load another page with the same holder.
                        if (actions.stream().allMatch(action -> action == IterationAction.STOP)){
                            endFuture.set(null);
                        } else {
                            sender.restoreTopicTreeSubtree(topics, topicSplitter, endFuture, holder);
                        }
                    }

                    @Override
                    public void onFailure(Throwable throwable) {
                        // A failed batch ends the iteration. As in this class's own
                        // onFailure, the exception is passed on to endFuture.
                        endFuture.setException(throwable);
                        doneFuture.set(null);
                    }
                },
                MoreExecutors.directExecutor()
        );
    }

    @Override
    public void onFailure(@NotNull Throwable t) {
        // Only the exception's simple class name goes to the error log; the full stack trace is
        // logged at debug level.
        logger.error("Exception occurred during replication: {}", t.getClass().getSimpleName());
        logger.debug("Original exception: ", t);
        // doneFuture completes normally even here, so anything waiting on the page is released
        // while endFuture carries the error.
        endFuture.setException(t);
        doneFuture.set(null);
    }

    @SuppressWarnings("unchecked")
    private ListenableFuture<IterationAction> sendBatch(@NotNull String subscriber, @NotNull HashMap<String, Set<SubscriptionTarget>> subscriptions) {
        // The first parameter receives the primary node key, not a subscriber. The mutable HashMap
        // is copied into an ImmutableMap for the request.
        final TopicTreeReplicateAllRequest request = new TopicTreeReplicateAllRequest(ImmutableMap.<String, Set<SubscriptionTarget>>builder().putAll(subscriptions).build());

        return authorizer
                .sendRequestAsyncWithExecutor(request, subscriber, IterationAction.class, executor)
                .handle(new StopIterationCallback());
    }

    @Override
    public void onSuccess(@NotNull Object o) {
        // This is a raw cast, so any success value that is not a ResultHolder throws
        // ClassCastException here.
        replicatePage((ResultHolder)o);
    }
}
