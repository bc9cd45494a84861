/*
 * Replicates a page of retained entries to other nodes and picks a wire format for each receiving
 * node. groupByClient fans each entry out to every key that topicTree.split returns for its topic.
 * sendGroups then sends one request per key and turns each reply into an IterationAction.
 * replicate asks the BulkPersistenceLoader for the next bucket, passing the inherited
 * resultFuture. Keys that the ClusterMessenger does not know are answered with STOP and no request
 * is sent.
 */
package app.replication.callback;

import callback.StopIterationCallback;

import cluster4.BulkPersistenceLoader;

import cluster4.ClusterStore;

import cluster4.ResultHolder;

import cluster5.ClusterMessenger;

import matcher.TopicTree;

import telmelin.TelmeLinPutAllRequest;

import zalsafen.TelmeLinPutAllRequest43;

import zalsafen.TelmeLinPutAllRequest44;

import legacy.LegacyResponseMapper;

import callback.IterationAction;

import retained3.RetainedEntry;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;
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

public class NodeVersionDispatchTask extends ReplicationCallback<RetainedEntry> {
    @NotNull
    private final Set<String> topics;
    @NotNull
    private final ClusterMessenger authorizer;
    @NotNull
    private final BulkPersistenceLoader sender;
    @NotNull
    private final TopicTree topicTree;
    @NotNull
    private final ListeningExecutorService executor;
    @NotNull
    private final ClusterStore versionResolver;

    public NodeVersionDispatchTask(
            @NotNull Set<String> topics,
            @NotNull SettableFuture<Void> resultFuture,
            @NotNull SettableFuture<Void> batchFuture,
            @NotNull ClusterMessenger authorizer,
            @NotNull BulkPersistenceLoader sender,
            @NotNull TopicTree topicTree,
            @NotNull ListeningExecutorService executor,
            @NotNull ClusterStore versionResolver) {
        super(resultFuture, batchFuture);
        this.topics = topics;
        this.authorizer = authorizer;
        this.sender = sender;
        this.topicTree = topicTree;
        this.executor = executor;
        this.versionResolver = versionResolver;
    }

    @Override
    @NotNull Map<String, Set<RetainedEntry>> groupByClient(@NotNull Set<RetainedEntry> set) {
        // Builds a map from key to entries. An entry whose topic splits into two keys lands in
        // both sets, and an entry whose split is empty is left out of the result. Because the
        // values are sets, an entry appears at most once under each key.
        final Map<String, Set<RetainedEntry>> batches = new HashMap<>();

        for (final RetainedEntry retainedEntry : set) {
            final String[] matches = topicTree.split(retainedEntry.getTopic());

            for (String topic : matches) {
                batches.putIfAbsent(topic, new HashSet<>());

                batches.get(topic).add(retainedEntry);
            }
        }

        return batches;
    }

    @Override
    @NotNull ListenableFuture<List<IterationAction>> sendGroups(
            @NotNull Map<String, Set<RetainedEntry>> map) {
        // Holds one future per map key, so the list has exactly map.size() elements, in the map's
        // iteration order. Futures.allAsList fails as a whole if any single version lookup or send
        // fails.
        ImmutableList.Builder<ListenableFuture<IterationAction>> responseFutures = ImmutableList.builder();

        for (final Map.Entry<String, Set<RetainedEntry>> entry : map.entrySet()){
            final String subscriberId = entry.getKey();
            final Set<RetainedEntry> retainedEntries = entry.getValue();

            // A key with no known node gets a completed STOP locally, so it still counts toward
            // the page result.
            if (!authorizer.hasKey(subscriberId)) {
                responseFutures.add(Futures.immediateFuture(IterationAction.STOP));
                continue;
            }

            // The request format depends on the version of the receiving node
            responseFutures.add(Futures.transformAsync(versionResolver.fetchNodeStateAsync(subscriberId, MoreExecutors.directExecutor()), nodeVersion -> {
                // The plain request is built first because both older formats are constructed by
                // wrapping it.
                final TelmeLinPutAllRequest request = new TelmeLinPutAllRequest(ImmutableList.copyOf(retainedEntries));

                // Version 4.8.0 or later gets the plain request. From 4.5.0 up to 4.8.0 the
                // request is wrapped as TelmeLinPutAllRequest44, and older nodes get
                // TelmeLinPutAllRequest43.
                if (versionResolver.compareVersion(nodeVersion, "4.8.0") >= 0){
                    return authorizer.sendRequestAsyncWithExecutor(request, subscriberId, IterationAction.class, executor)
                            .handle(new StopIterationCallback(), MoreExecutors.directExecutor());
                } else if (versionResolver.compareVersion(nodeVersion, "4.5.0") >= 0){
                    // Unlike the other two branches, this one attaches its reply handling through
                    // submit with a StopOnTimeoutCallback.
                    return authorizer.sendRequestAsyncWithExecutor(new TelmeLinPutAllRequest44(request), subscriberId, IterationAction.class, executor)
                            .submit(new StopOnTimeoutCallback<>(), MoreExecutors.directExecutor());
                } else {
                    return authorizer.sendRequestAsyncWithExecutor(new TelmeLinPutAllRequest43(request), subscriberId, IterationAction.class, executor)
                            .handle(new LegacyResponseMapper(), MoreExecutors.directExecutor());
                }
            }, MoreExecutors.directExecutor()));
        }

        return Futures.allAsList(responseFutures.build());
    }

    @Override
    void replicate(@NotNull ResultHolder<ImmutableSet<RetainedEntry>> resultHolder) {
        // Hands the loader the current holder together with the inherited resultFuture and the
        // same topics and topic tree.
        sender.restoreRetainedMessagesBucket(topics, topicTree, resultFuture, resultHolder);
    }
}
