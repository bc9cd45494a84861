/*
 * Synchronises one shard with a client snapshot read from persistence for this node. syncSessions
 * first updates the in-memory tracker synchronously. It then starts two batches of asynchronous
 * work: re-storing every snapshot session, and one health check per key of the snapshot's topic
 * filters. The supplied future completes when both batches do, and a dashboard event fires
 * whenever it completes. doTask passes its number as the shard.
 */
package cluster.tasks;

import bucket.BucketRegistry;
import client.ClientRef;
import app.clientsession.PersistenceService;
import app.clientevents.ClientEventService2;
import app.futures.FutureUtils;
import qualifiers.ClusterQualifier;
import qualifiers.ClusterStoreQualifier;
import app.runtime.DashboardEvents;
import routing.ShardRouter;
import persistence.ClientSessionPersistence;
import persistence.ClientSnapshot;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSetMultimap;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.MoreExecutors;
import com.google.common.util.concurrent.SettableFuture;
import com.hivemq.extension.sdk.api.annotations.NotNull;
import matcher.ExecutorProvider;
import matcher.IdTracker;
import matcher.BucketExecutor;

import java.util.HashMap;
import java.util.List;

public class SessionSyncTask implements ExecutorProvider.Task {

    private final long timestamp;

    /**
     * Shard count used with ShardRouter in removeStaleSubscriptions; only keys routed to the
     * current shard are extended.
     */
    private final int sharedCount;

    @NotNull
    private final List<String> clientIds;

    @NotNull
    private final ClientSessionPersistence subscriptionStore;

    @NotNull
    private final PersistenceService subscriptionMapper;

    @NotNull
    private final IdTracker<String> sessionCache;

    @NotNull
    @ClusterQualifier
    private final BucketRegistry sessionInfo;

    @NotNull
    @ClusterStoreQualifier
    private final BucketRegistry sessionRetainer;

    @NotNull
    private final String nodeName;

    @NotNull
    private final SettableFuture<Void> future;

    /**
     * Given to each HealthCheckCallback as its timeout.
     */
    private final int sessionLimit;

    @NotNull
    private final BucketExecutor executor;

    @NotNull
    private final ClientEventService2 clusterStats;

    public SessionSyncTask(
            final long timestamp,
            @NotNull final List<String> clientIds,
            @NotNull final ClientSessionPersistence subscriptionStore,
            @NotNull final PersistenceService subscriptionMapper,
            @NotNull final IdTracker<String> sessionCache,
            int sharedCount,
            @ClusterQualifier @NotNull final BucketRegistry sessionInfo,
            @ClusterStoreQualifier @NotNull final BucketRegistry sessionRetainer,
            @NotNull final String nodeName,
            @NotNull final SettableFuture<Void> future,
            final int sessionLimit,
            @NotNull final BucketExecutor executor,
            @NotNull final ClientEventService2 clusterStats) {
        this.timestamp = timestamp;
        this.clientIds = clientIds;
        this.subscriptionStore = subscriptionStore;
        this.subscriptionMapper = subscriptionMapper;
        this.sessionCache = sessionCache;
        this.sharedCount = sharedCount;
        this.sessionInfo = sessionInfo;
        this.nodeName = nodeName;
        this.future = future;
        this.sessionLimit = sessionLimit;
        this.executor = executor;
        this.clusterStats = clusterStats;
        this.sessionRetainer = sessionRetainer;
    }

    @NotNull
    public Void syncSessions(final int shard) {
        // The snapshot read is outside the try, so only errors from the three steps below become a
        // failed future.
        final var snapshot = subscriptionStore.getClientSnapshot(timestamp, sessionInfo, sessionRetainer, nodeName, shard, clusterStats);
        try {
            // Runs first and synchronously, so the tracker already reflects the snapshot when the
            // futures below are created. An exception in a later step leaves these tracker changes
            // in place.
            removeStaleSubscriptions(shard, snapshot);
            final var future1 = collectSessionFutures(snapshot);
            final var future2 = updateSubscriptions(snapshot);
            // Both batches are started before either is awaited, and the future follows their
            // combination.
            future.setFuture(FutureUtils.combine(future1, future2));
        } catch (final Exception e) {
            future.setException(e);
        }
        // Added after setFuture or setException, so it runs at once if the future is already done,
        // and otherwise on success or failure.
        future.addListener(() -> DashboardEvents.fire(DashboardEvents.SESSION_SYNC_DONE), MoreExecutors.directExecutor());
        return null;
    }

    @NotNull
    private ListenableFuture<Void> collectSessionFutures(@NotNull ClientSnapshot snapshot) {
        final var subscriptions = snapshot.getSubscriptions();
        // Sized for two futures per client, matching the two calls in the loop.
        final var futures = ImmutableList.<ListenableFuture<Void>>builderWithExpectedSize(subscriptions.size() * 2);
        for (final var entry : subscriptions.entrySet()) {
            final var clientId = entry.getKey();
            final var session = entry.getValue().getValue();
            final var expiry = entry.getValue().getTimestamp();
            // increment runs for each snapshot client before its futures start, and its result is
            // handed to storeMessage.
            final var holder = sessionCache.increment(clientId, nodeName);
            // Local removal and the new store start together without waiting for each other; they
            // are only joined through combineAll.
            futures.add(subscriptionMapper.removeSessionLocally(clientId));
            futures.add(subscriptionMapper.storeMessage(clientId, session, expiry, holder));
        }
        return FutureUtils.combineAll(futures.build());
    }

    private void removeStaleSubscriptions(int shard, @NotNull ClientSnapshot snapshot) {
        // drop the cached entries of the clients in the snapshot
        for (final var clientId : snapshot.getClientIds()) {
            sessionCache.remove(clientId);
        }
        // update existing subscriptions with the new topics
        for (final var clientId : sessionCache.getClocks().keySet()) {
            // Keys routed to another shard are left unchanged. With sharedCount 8 and shard 3,
            // only keys routed to 3 receive the patterns.
            final var index = ShardRouter.shardFor(clientId, sharedCount);

            if (index == shard) {
                for (final var pattern : clientIds) {
                    // Every entry in clientIds is added to each matching key.
                    sessionCache.getOrCreate(clientId).add(pattern);
                }
            }
        }
    }


    @NotNull
    private ListenableFuture<Void> updateSubscriptions(@NotNull final ClientSnapshot snapshot) {
        // Maps topic → client ids. The set multimap drops duplicate pairs, so a client listed
        // twice under one topic appears once.
        final var builder = ImmutableSetMultimap.<String, String>builder();
        final var clientSessions = new HashMap<String, ClientRef>();

        for (final var tuple : snapshot.getTopicFilters()) {
            // One shared map keyed by client id holding the tracker's current value, so a repeated
            // client id rewrites the same entry.
            clientSessions.put(tuple.getClientId(), sessionCache.get(tuple.getClientId()));
            builder.put(tuple.getTopic(), tuple.getClientId());
        }

        final var messages = builder.build();
        final var futures = ImmutableList.<ListenableFuture<Void>>builder();
        // Each distinct topic key gets its own future and HealthCheckCallback, with the key as
        // node id. Filters (t1,c1), (t1,c2), (t2,c1) give two checks: t1 with {c1,c2} and t2 with
        // {c1}.
        for (final var node : messages.keySet()) {
            final var future = SettableFuture.<Void>create();
            final var remover = subscriptionMapper.diffSet(node, messages.get(node));
            // Every check receives the full clientSessions map, not just the clients under its
            // key.
            final var checker = new HealthCheckCallback(node, clientSessions, subscriptionMapper, future, sessionLimit, executor, sessionInfo, nodeName);
            Futures.addCallback(remover, checker, MoreExecutors.directExecutor());
            futures.add(future);
        }

        return FutureUtils.combineAll(futures.build());
    }

    @Override
    @NotNull
    public Object doTask(int number) {
        return syncSessions(number);
    }
}
