/*
 * Replicates SubscriptionGroup changes to cluster targets as a concrete ReplicationCallback.
 * Before sending, each group is flagged enabled only when the BucketRegistry resolves its client
 * id to this instance's ownerId. Sending first looks up the target's version in the ClusterStore
 * and then picks a request type and reply handler for that version range. replicate loads the next
 * queued-messages bucket through the BulkPersistenceLoader with the same client ids, matcher and
 * resultFuture.
 */
package app.replication.callback;

import callback.IterationAction;
import callback.StopIterationCallback;

import clientqueue.SubscriptionGroup;

import cluster4.BulkPersistenceLoader;
import cluster4.ClusterStore;
import cluster4.ResultHolder;

import cluster5.ClusterMessenger;

import mapper.DisconnectStopCallback;
import mapper.ReauthStopCallback;
import mapper.StopAwareCallback;

import matcher.TopicTree;

import bucket.BucketRegistry;

import replication.queue.QueueReplicateAllRequest;
import replication.wrapper.QueueReplicateAllRequest40;
import replication.wrapper.QueueReplicateAllRequest41;
import replication.wrapper.QueueReplicateAllRequest42;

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

public class TaggedReplication extends ReplicationCallback<SubscriptionGroup> {

    @NotNull
    private final Set<String> clientIds;
    /**
     * Compared with the resolved owner of each group's client id; a null owner never matches, so
     * such groups are sent disabled.
     */
    @NotNull
    private final String ownerId;
    @NotNull
    private final TopicTree matcher;
    @NotNull
    private final ClusterMessenger invoker;
    @NotNull
    private final BulkPersistenceLoader replicator;
    @NotNull
    private final ListeningExecutorService executor;
    @NotNull
    private final BucketRegistry ownerResolver;
    @NotNull
    private final ClusterStore versionChecker;

    public TaggedReplication(
            @NotNull final Set<String> clientIds,
            @NotNull final String ownerId,
            @NotNull final TopicTree matcher,
            @NotNull final SettableFuture<Void> resultFuture,
            @NotNull final SettableFuture<Void> batchFuture,
            @NotNull final ClusterMessenger invoker,
            @NotNull final BulkPersistenceLoader replicator,
            @NotNull final ListeningExecutorService executor,
            @NotNull final BucketRegistry ownerResolver,
            @NotNull final ClusterStore versionChecker) {

        super(resultFuture, batchFuture);
        this.clientIds = clientIds;
        this.ownerId = ownerId;
        this.matcher = matcher;
        this.invoker = invoker;
        this.replicator = replicator;
        this.executor = executor;
        this.ownerResolver = ownerResolver;
        this.versionChecker = versionChecker;
    }

    @Override
    @NotNull
    Map<String, Set<SubscriptionGroup>> groupByClient(@NotNull final Set<SubscriptionGroup> changes) {
        final Map<String, Set<SubscriptionGroup>> payloads = new HashMap<>();
        for (final SubscriptionGroup change : changes) {
            for (final String id : matcher.matchClientIds(change.getClientId())) {
                if (!payloads.containsKey(id)) {
                    payloads.put(id, new HashSet<>());
                }
                // The flag is written on the shared SubscriptionGroup instance, so a group carries
                // the same enabled value in every target set it joins; groups with no matched id
                // are never flagged here.
                final String assignedId = ownerResolver.resolveOwner(change.getClientId(), false);
                // Example: with ownerId "a", a group whose owner resolves to "a" is sent enabled,
                // and one resolving to "b" or to null is sent disabled.
                change.setEnabled((assignedId != null) && assignedId.equals(ownerId));
                payloads.get(id).add(change);
            }
        }
        return payloads;
    }

    @Override
    @NotNull
    ListenableFuture<List<IterationAction>> sendGroups(@NotNull final Map<String, Set<SubscriptionGroup>> payloads) {
        final ImmutableList.Builder<ListenableFuture<IterationAction>> futures = ImmutableList.builder();
        for (final Map.Entry<String, Set<SubscriptionGroup>> entry : payloads.entrySet()) {
            final String clientId = entry.getKey();
            final Set<SubscriptionGroup> groups = entry.getValue();
            // Unknown targets count as STOP without a version lookup or a send.
            if (!invoker.hasKey(clientId)) {
                futures.add(Futures.immediateFuture(IterationAction.STOP));
                continue;
            }

            futures.add(sendGroup(clientId, groups));
        }
        return Futures.allAsList(futures.build());
    }

    @Override
    void replicate(@NotNull final ResultHolder<ImmutableSet<SubscriptionGroup>> cursor) {
        replicator.restoreQueuedMessagesBucket(clientIds, matcher, resultFuture, cursor);
    }

    @NotNull
    @SuppressWarnings("unchecked")
    private ListenableFuture<IterationAction> sendGroup(@NotNull final String id, @NotNull final Set<SubscriptionGroup> groups) {
        // Both the version lookup and the transform run on the direct executor, so the format is
        // chosen on the thread that completes the lookup; a failed lookup fails this future and,
        // through allAsList, the whole batch.
        return Futures.transformAsync(
                versionChecker.getNodeVersionAsync(id, MoreExecutors.directExecutor()),
                version -> {
                    // The 4.8.0 test comes first and the older thresholds follow in ascending
                    // order, each returning, so the first threshold a version falls below decides;
                    // e.g. a version at or above 4.1.0 but below 4.1.2 gets
                    // QueueReplicateAllRequest41 with DisconnectStopCallback.
                    if (versionChecker.compareVersions(version, "4.8.0") >= 0) {
                        final QueueReplicateAllRequest queueRequest;
                        // This is the replication.queue request, built from a list; the fallback
                        // paths below use the replication.wrapper class of the same simple name,
                        // built from a set.
                        queueRequest = new QueueReplicateAllRequest(ImmutableList.copyOf(groups));
                        return invoker
                                .sendRequestAsyncWithExecutor(queueRequest, id, IterationAction.class, executor)
                                .withCallback(new StopIterationCallback(), executor);
                    }

                    final replication.wrapper.QueueReplicateAllRequest request =
                            new replication.wrapper.QueueReplicateAllRequest(ImmutableSet.copyOf(groups));
                    if (versionChecker.compareVersions(version, "4.1.0") < 0) {
                        // The three oldest ranges wrap the same set-based request in a per-range
                        // type and attach their reply handler through submit rather than
                        // withCallback.
                        return invoker
                                .sendRequestAsyncWithExecutor(new QueueReplicateAllRequest40(request), id, IterationAction.class, executor)
                                .submit(new StopAwareCallback(), executor);
                    } else if (versionChecker.compareVersions(version, "4.1.2") < 0) {
                        return invoker
                            .sendRequestAsyncWithExecutor(new QueueReplicateAllRequest41(request), id, IterationAction.class, executor)
                            .submit(new DisconnectStopCallback(), executor);
                    } else if (versionChecker.compareVersions(version, "4.2.1,1") < 0) {
                        return invoker
                            .sendRequestAsyncWithExecutor(new QueueReplicateAllRequest42(request), id, IterationAction.class, executor)
                            .submit(new ReauthStopCallback(), executor);
                    }

                    // Versions at or above "4.2.1,1" and below 4.8.0 get the unwrapped set-based
                    // request, with StopIterationCallback run on the executor.
                    return invoker
                            .sendRequestAsyncWithExecutor(request, id, IterationAction.class, executor)
                            .withCallback(new StopIterationCallback(), executor);
                },
                MoreExecutors.directExecutor());
    }
}
