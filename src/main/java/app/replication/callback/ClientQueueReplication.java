/*
 * Replicates attribute change requests to cluster targets one bucket at a time, as a concrete step
 * of the cursor loop that ReplicationCallback drives. Each change is routed by its request name
 * through the TopicTree to zero or more target ids. Every known target's set is sent as one
 * batched request, and targets the messenger does not know are answered locally with STOP. When
 * the replies show that not every target stopped, replicate asks the BulkPersistenceLoader to load
 * the next attribute bucket for the same client ids, matcher and resultFuture.
 */
package app.replication.callback;

import attribute.AttributeReplicationBatchedRequest;
import attribute.AttributeReplicationRequest;

import callback.IterationAction;
import callback.StopIterationCallback;

import cluster4.BulkPersistenceLoader;
import cluster4.ResultHolder;

import cluster5.ClusterMessenger;

import matcher.TopicTree;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.ListeningExecutorService;
import com.google.common.util.concurrent.SettableFuture;
import com.hivemq.extension.sdk.api.annotations.NotNull;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class ClientQueueReplication extends ReplicationCallback<AttributeReplicationRequest> {

    /**
     * Handed unchanged to the loader for every further bucket; this class does not read it
     * otherwise.
     */
    @NotNull
    private final Set<String> clientIds;
    @NotNull
    private final TopicTree matcher;
    @NotNull
    private final ClusterMessenger invoker;
    @NotNull
    private final BulkPersistenceLoader replicator;
    @NotNull
    private final ListeningExecutorService executor;

    public ClientQueueReplication(
            @NotNull final Set<String> clientIds,
            @NotNull final TopicTree matcher,
            @NotNull final SettableFuture<Void> resultFuture,
            @NotNull final SettableFuture<Void> batchFuture,
            @NotNull final ClusterMessenger invoker,
            @NotNull final BulkPersistenceLoader replicator,
            @NotNull final ListeningExecutorService executor) {

        super(resultFuture, batchFuture);
        this.clientIds = clientIds;
        this.matcher = matcher;
        this.invoker = invoker;
        this.replicator = replicator;
        this.executor = executor;
    }

    @Override
    @NotNull
    Map<String, Set<AttributeReplicationRequest>> groupByClient(@NotNull final Set<AttributeReplicationRequest> changes) {
        final Map<String, Set<AttributeReplicationRequest>> payloads = new HashMap<>();
        for (final AttributeReplicationRequest change : changes) {
            // A change matched by several ids lands in each of their sets, and a change matched by
            // none is dropped from this batch; equal changes collapse inside a HashSet.
            for (final String clientId : matcher.matchClientIds(change.getRequestName())) {
                payloads.putIfAbsent(clientId, new HashSet<>());
                payloads.get(clientId).add(change);
            }
        }
        return payloads;
    }

    @Override
    @NotNull
    ListenableFuture<List<IterationAction>> sendGroups(@NotNull final Map<String, Set<AttributeReplicationRequest>> payloads) {
        final ImmutableList.Builder<ListenableFuture<IterationAction>> futures = ImmutableList.builder();
        for (final Map.Entry<String, Set<AttributeReplicationRequest>> entry : payloads.entrySet()) {
            final String clientId = entry.getKey();
            // A target the messenger has no key for is not contacted, and its immediate STOP
            // counts toward the all-stop test in ReplicationCallback, so a batch whose targets are
            // all unknown ends replication.
            if (!invoker.hasKey(clientId)) {
                futures.add(Futures.immediateFuture(IterationAction.STOP));
                continue;
            }
            final AttributeReplicationBatchedRequest request =
                    new AttributeReplicationBatchedRequest(ImmutableList.<AttributeReplicationRequest>builder()
                            .addAll(entry.getValue())
                            .build());
            // The reply is requested as an IterationAction and sent on the given executor, with
            // StopIterationCallback attached to the returned future.
            futures.add(invoker.sendRequestAsyncWithExecutor(request, clientId, IterationAction.class, executor).withCallback(new StopIterationCallback()));
        }
        // allAsList fails as a whole if any single send fails, which routes the batch to the
        // failure branch in processCursor.
        return Futures.allAsList(futures.build());
    }

    @Override
    void replicate(@NotNull final ResultHolder<ImmutableSet<AttributeReplicationRequest>> cursor) {
        replicator.restoreSessionAttributesBucket(clientIds, matcher, resultFuture, cursor);
    }
}
