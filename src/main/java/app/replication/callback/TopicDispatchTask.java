/*
 * Replicates pages of subscriptions by topic-tree key, streaming payloads through the
 * BulkPersistenceLoader for each key instead of sending a cluster request. groupByClient fans
 * subscriptions out by topicTree.split, and sendGroups starts one stream per known key. replicate
 * asks the loader for the next payload bucket. processCursor records the page before delegating,
 * because sendGroups reads the batch size from that page's queue.
 */
package app.replication.callback;

import cluster4.BulkPersistenceLoader;

import cluster4.ResultHolder;

import cluster5.ClusterMessenger;

import callback.IterationAction;

import matcher.TopicTree;

import app.client.Subscription;

import dispatch.DispatchBatch;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.SettableFuture;
import com.hivemq.extension.sdk.api.annotations.NotNull;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class TopicDispatchTask extends ReplicationCallback {
    @NotNull
    private final Set<String> topics;
    @NotNull
    private final TopicTree topicTree;
    @NotNull
    private final BulkPersistenceLoader sender;
    @NotNull
    private final ClusterMessenger authorizer;
    /**
     * Holds the last page passed to processCursor. It is null until the first call, so sendGroups
     * dereferences it only after processCursor has run.
     */
    @NotNull
    private ResultHolder<ImmutableSet<Subscription>> currentPage;

    public TopicDispatchTask(
            @NotNull Set<String> topics,
            @NotNull TopicTree topicTree,
            @NotNull SettableFuture<Void> resultFuture,
            @NotNull SettableFuture<Void> batchFuture,
            @NotNull BulkPersistenceLoader sender,
            @NotNull ClusterMessenger authorizer) {
        super(resultFuture, batchFuture);
        this.topics = topics;
        this.topicTree = topicTree;
        this.sender = sender;
        this.authorizer = authorizer;
    }

    @Override
    public void processCursor(@NotNull ResultHolder resultHolder) {
        this.currentPage = resultHolder;
        super.processCursor(resultHolder);
    }

    @Override
    @NotNull Map groupByClient(@NotNull Set set) {
        final Map<String, Set<Subscription>> batches = new HashMap<>();

        for (final Subscription subscription : (Set<Subscription>)set) {
            final String[] matches = topicTree.split(subscription.getTopic());

            for (String topic : matches) {
                // The values are concurrent key sets. A subscription whose topic splits into
                // several keys appears in each of their sets.
                if (!batches.containsKey(topic)){
                    batches.put(topic, ConcurrentHashMap.newKeySet());
                }

                batches.get(topic).add(subscription);
            }
        }

        return batches;
    }

    @Override
    @NotNull ListenableFuture sendGroups(@NotNull Map map) {
        ImmutableList.Builder builder = ImmutableList.builder();

        for (final Map.Entry<String, Set<Subscription>> entry : (Set<Map.Entry>)map.entrySet()) {
                final String subscriberId = entry.getKey();
                final Set<Subscription> subscriptions = entry.getValue();

                // A key with no known node is answered locally with STOP and gets no stream.
                if (!authorizer.hasKey(subscriberId)) {
                    builder.add(Futures.immediateFuture(IterationAction.STOP));
                    continue;
                }

                // Every stream of this page uses the same batch size, taken from the current
                // page's queue.
                builder.add(sendToTopic(subscriberId, subscriptions, currentPage.getQueue().getBatchSize()));
        }

        return Futures.allAsList(builder.build());
    }

    @Override
    void replicate(@NotNull ResultHolder resultHolder) {
        sender.restorePayloadsBucket(topics, topicTree, resultFuture, resultHolder);
    }

    private ListenableFuture<IterationAction> sendToTopic(
            @NotNull String subscriberId,
            @NotNull Set<Subscription> subscriptions,
            int batchSize) {
        final DispatchBatch batch = new DispatchBatch(batchSize, subscriptions);
        // This future completes only when streamPayloads, or whatever it passes the future on to,
        // sets it; nothing in this method sets it.
        final SettableFuture<IterationAction> responseFuture = SettableFuture.create();
        sender.streamPayloads(subscriberId, responseFuture, batch);
        return responseFuture;
    }

    @Override
    public void onSuccess(@NotNull Object o) {
        // The cast goes through the overriding processCursor, so currentPage is recorded before
        // the superclass handles the page.
        processCursor((ResultHolder) o);
    }
}
