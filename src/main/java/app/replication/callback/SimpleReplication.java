/*
 * Replicates client session subscription changes to cluster targets as a concrete
 * ReplicationCallback. Changes are grouped by the ids the TopicTree matches for each change's
 * client id. Every known target gets one request holding its whole set, while targets the
 * messenger has no key for answer STOP without any network call. replicate asks the
 * BulkPersistenceLoader for the next subscriptions bucket with the same client ids, matcher and
 * resultFuture, so this callback keeps being driven until the replies or an empty final bucket end
 * the run.
 */
package app.replication.callback;

import callback.IterationAction;
import callback.StopIterationCallback;

import cluster4.BulkPersistenceLoader;
import cluster4.ResultHolder;

import cluster5.ClusterMessenger;

import matcher.TopicTree;

import subscription.ClientSessionSubscriptionReplicateAllRequest;
import subscription.ClientSessionSubscriptionReplicationRequest;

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

public class SimpleReplication extends ReplicationCallback<ClientSessionSubscriptionReplicationRequest> {

    /**
     * Passed on unchanged with each next-bucket load and not read here otherwise.
     */
    @NotNull
    private final Set<String> clientIds;
    @NotNull
    private final ClusterMessenger invoker;
    @NotNull
    private final BulkPersistenceLoader replicator;
    @NotNull
    private final TopicTree matcher;
    @NotNull
    private final ListeningExecutorService executor;

    public SimpleReplication(
            @NotNull final Set<String> clientIds,
            @NotNull final SettableFuture<Void> resultFuture,
            @NotNull final SettableFuture<Void> batchFuture,
            @NotNull final ClusterMessenger invoker,
            @NotNull final BulkPersistenceLoader replicator,
            @NotNull final TopicTree matcher,
            @NotNull final ListeningExecutorService executor) {
        super(resultFuture, batchFuture);
        this.clientIds = clientIds;
        this.invoker = invoker;
        this.replicator = replicator;
        this.matcher = matcher;
        this.executor = executor;
    }

    @Override
    @NotNull
    Map<String, Set<ClientSessionSubscriptionReplicationRequest>> groupByClient(@NotNull final Set<ClientSessionSubscriptionReplicationRequest> changes) {
        final Map<String, Set<ClientSessionSubscriptionReplicationRequest>> payloads = new HashMap<>();
        for (final ClientSessionSubscriptionReplicationRequest change : changes) {
            // The change's client id is the match input; each matched id receives the same change
            // instance, and a change with no match is not sent at all.
            for (final String id : matcher.matchClientIds(change.getClientId())) {
                payloads.putIfAbsent(id, new HashSet<>());
                payloads.get(id).add(change);
            }
        }
        return payloads;
    }

    @Override
    @NotNull
    ListenableFuture<List<IterationAction>> sendGroups(@NotNull final Map<String, Set<ClientSessionSubscriptionReplicationRequest>> payloads) {
        final ImmutableList.Builder<ListenableFuture<IterationAction>> futures = ImmutableList.builder();
        for (final Map.Entry<String, Set<ClientSessionSubscriptionReplicationRequest>> entry : payloads.entrySet()) {
            final String clientId = entry.getKey();
            final Set<ClientSessionSubscriptionReplicationRequest> requests = entry.getValue();
            // Answering unknown targets with STOP keeps the reply list one-to-one with the payload
            // map, so the all-stop test in the base class accounts for every group.
            if (!invoker.hasKey(clientId)) {
                futures.add(Futures.immediateFuture(IterationAction.STOP));
                continue;
            }

            futures.add(sendGroup(clientId, requests));
        }
        return Futures.allAsList(futures.build());
    }

    @Override
    void replicate(@NotNull final ResultHolder<ImmutableSet<ClientSessionSubscriptionReplicationRequest>> cursor) {
        // The same resultFuture is handed on together with the cursor that was just processed.
        replicator.restoreSessionSubscriptionsBucket(clientIds, matcher, resultFuture, cursor);
    }

    @NotNull
    private ListenableFuture<IterationAction> sendGroup(
            @NotNull final String clientId,
            @NotNull final Set<ClientSessionSubscriptionReplicationRequest> requests) {
        // The builder copies the HashSet into an immutable set, so the outgoing request does not
        // share the mutable grouping set.
        final ClientSessionSubscriptionReplicateAllRequest request = new ClientSessionSubscriptionReplicateAllRequest(
                ImmutableSet.<ClientSessionSubscriptionReplicationRequest>builder()
                        .addAll(requests)
                        .build());
        // The reply is typed as IterationAction and sent on this class's executor, with
        // StopIterationCallback attached to the returned future.
        return invoker.sendRequestAsyncWithExecutor(request, clientId, IterationAction.class, executor)
                .withCallback(new StopIterationCallback());
    }
}
