/*
 * Replicates client session changes to cluster targets as a concrete ReplicationCallback,
 * converting each target's batch into the request format for that target's version. Changes are
 * grouped by the ids the TopicTree matches for each change's request name. Unknown targets answer
 * STOP locally, and each known target first has its version looked up in the ClusterStore. Targets
 * below 4.4.0 get V43 put-all requests handled by PolicyCheckHandler, those below 4.5.0 get 44
 * requests handled by CheckedRequestHandler, and the rest get ClientSessionPutAllRequest with
 * StopIterationCallback. replicate loads the next client sessions bucket through the
 * BulkPersistenceLoader.
 */
package app.replication.callback;

import app.handlers.CheckedRequestHandler;
import app.handlers.PolicyCheckHandler;

import callback.IterationAction;
import callback.StopIterationCallback;

import cluster4.BulkPersistenceLoader;
import cluster4.ClusterStore;
import cluster4.ResultHolder;

import cluster5.ClusterMessenger;

import matcher.TopicTree;

import replication.clientsession.ClientSessionPutAllRequestV43;

import session.request.ClientSessionPutAllRequest;
import session.request.ClientSessionPutAllRequest44;
import session.request.ClientSessionReplicationRequest;
import session.request.ClientSessionReplicationRequest44;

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

public class VersionedReplication extends ReplicationCallback<ClientSessionReplicationRequest> {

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
    /**
     * Supplies the target's version and the comparison used to pick a request format in sendGroup.
     */
    @NotNull
    private final ClusterStore versionChecker;

    public VersionedReplication(
            @NotNull final Set<String> clientIds,
            @NotNull final TopicTree matcher,
            @NotNull final SettableFuture<Void> resultFuture,
            @NotNull final SettableFuture<Void> batchFuture,
            @NotNull final ClusterMessenger invoker,
            @NotNull final BulkPersistenceLoader replicator,
            @NotNull final ListeningExecutorService executor,
            @NotNull final ClusterStore versionChecker) {
        super(resultFuture, batchFuture);
        this.clientIds = clientIds;
        this.matcher = matcher;
        this.invoker = invoker;
        this.replicator = replicator;
        this.executor = executor;
        this.versionChecker = versionChecker;
    }

    @Override
    @NotNull
    Map<String, Set<ClientSessionReplicationRequest>> groupByClient(@NotNull final Set<ClientSessionReplicationRequest> changes) {
        final Map<String, Set<ClientSessionReplicationRequest>> payloads = new HashMap<>();
        for (final ClientSessionReplicationRequest change : changes) {
            // The request name, not a client id, is the match input here; a change matched by
            // several ids is sent to each of them, and one matched by none is dropped.
            for (final String id : matcher.matchClientIds(change.getRequestName())) {
                payloads.putIfAbsent(id, new HashSet<>());
                payloads.get(id).add(change);
            }
        }
        return payloads;
    }

    @Override
    @NotNull
    ListenableFuture<List<IterationAction>> sendGroups(@NotNull final Map<String, Set<ClientSessionReplicationRequest>> payloads) {
        final ImmutableList.Builder<ListenableFuture<IterationAction>> futures = ImmutableList.builder();
        for (final Map.Entry<String, Set<ClientSessionReplicationRequest>> entry : payloads.entrySet()) {
            final String clientId = entry.getKey();
            final Set<ClientSessionReplicationRequest> requests = entry.getValue();
            // Unknown targets are answered STOP without a version lookup, so they never reach
            // sendGroup.
            if (!invoker.hasKey(clientId)) {
                futures.add(Futures.immediateFuture(IterationAction.STOP));
                continue;
            }

            futures.add(sendGroup(clientId, requests));
        }
        return Futures.allAsList(futures.build());
    }

    @Override
    void replicate(@NotNull final ResultHolder<ImmutableSet<ClientSessionReplicationRequest>> cursor) {
        replicator.restoreClientSessionsBucket(clientIds, matcher, resultFuture, cursor);
    }

    @NotNull
    @SuppressWarnings("unchecked")
    private ListenableFuture<IterationAction> sendGroup(
            @NotNull final String clientId,
            @NotNull final Set<ClientSessionReplicationRequest> requests) {

       // The group key is used both for the version lookup and as the send target; the lookup and
       // the transform run on the direct executor, and a failed lookup fails this target's future
       // and with it the whole batch via allAsList.
       return Futures.transformAsync(
                versionChecker.getNodeVersionAsync(clientId, MoreExecutors.directExecutor()),
                version -> {
                    // Checks run from oldest to newest and each one returns, so the first
                    // threshold a version falls below decides the format, e.g. a version at or
                    // above 4.4.0 but below 4.5.0 takes the 44 branch.
                    if (versionChecker.compareVersions(version, "4.4.0") < 0) {
                        final ImmutableSet.Builder<replication.clientsession.ClientSessionReplicationRequestV43> builder = ImmutableSet.builder();
                        // Each request is converted one by one with fromData, and the results go
                        // into an ImmutableSet, so converted values that are equal collapse into
                        // one entry.
                        requests
                                .stream()
                                .map(replication.clientsession.ClientSessionReplicationRequestV43::fromData)
                                .forEach(builder::add);
                        final ClientSessionPutAllRequestV43 requestV43 = new ClientSessionPutAllRequestV43(builder.build());

                        return invoker.sendRequestAsyncWithExecutor(requestV43, clientId, IterationAction.class, executor)
                                .withCallback(new PolicyCheckHandler());
                    } else if (versionChecker.compareVersions(version, "4.5.0") < 0) {
                        final ImmutableSet.Builder<ClientSessionReplicationRequest44> builder = ImmutableSet.builder();
                        // The 44 form wraps each request through its constructor rather than a
                        // factory method, again collecting into an ImmutableSet.
                        requests
                                .stream()
                                .map(ClientSessionReplicationRequest44::new)
                                .forEach(builder::add);
                        final ClientSessionPutAllRequest44 requestV45 = new ClientSessionPutAllRequest44(builder.build());
                        return invoker.sendRequestAsyncWithExecutor(requestV45, clientId, IterationAction.class, executor)
                                .withCallback(new CheckedRequestHandler());
                    }

                    final ClientSessionPutAllRequest request =
                            new ClientSessionPutAllRequest(ImmutableSet.<ClientSessionReplicationRequest>builder().addAll(requests).build());
                    // This newest branch sends the requests unconverted, copied into an immutable
                    // set.
                    return invoker.sendRequestAsyncWithExecutor(request, clientId, IterationAction.class, executor)
                            .withCallback(new StopIterationCallback());
                },
                MoreExecutors.directExecutor());
    }
}
