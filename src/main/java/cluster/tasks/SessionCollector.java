/*
 * Receives a list of reply maps as a FutureCallback. Clean-start sessions in a successful reply
 * are grouped as connected node → (holder node name → client ref). Each group's diffSet result is
 * handed to a HealthCheckCallback with its own future, and the supplied future waits for all of
 * them through allAsList. A null or empty result completes the supplied future at once, and a
 * failed reply fails it.
 */
package cluster.tasks;

import bucket.BucketRegistry;
import client.ClientRef;
import app.clientsession.PersistenceService;
import app.cluster4.ClusterIdGenerator;
import com.google.common.util.concurrent.FutureCallback;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.MoreExecutors;
import com.google.common.util.concurrent.SettableFuture;
import com.hivemq.extension.sdk.api.annotations.NotNull;
import com.hivemq.extension.sdk.api.annotations.Nullable;
import matcher.BucketExecutor;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Groups collected session replies by connected node and starts one health check per node. The
 * supplied future completes once all checks have completed.
 */
public class SessionCollector implements FutureCallback<List<Map<String, SessionHolder>>> {

    @NotNull
    private final SettableFuture<Void> future;

    @NotNull
    private final PersistenceService subscriptionMapper;

    /**
     * Passed as the time limit of each health check.
     */
    @NotNull
    private final Integer batchId;

    @NotNull
    private final BucketExecutor sessionClient;

    @NotNull
    private final BucketRegistry sessionCache;

    /**
     * Its cluster id is read once per group and becomes the health check's node name.
     */
    @NotNull
    private final ClusterIdGenerator nodeSupplier;

    public SessionCollector(
            @NotNull final SettableFuture<Void> future,
            @NotNull final PersistenceService subscriptionMapper, @NotNull final Integer batchId,
            @NotNull final BucketExecutor sessionClient,
            @NotNull final BucketRegistry sessionCache,
            @NotNull final ClusterIdGenerator nodeSupplier) {
        this.future = future;
        this.subscriptionMapper = subscriptionMapper;
        this.batchId = batchId;
        this.sessionClient = sessionClient;
        this.sessionCache = sessionCache;
        this.nodeSupplier = nodeSupplier;
    }

    public void collectSessions(@Nullable List<Map<String, SessionHolder>> reply) {
        if (reply == null) {
            future.set(null);
            return;
        }

        final var codes = groupByNode(reply);
        // Empty when every map is null or empty or holds no clean-start session, so there is
        // nothing to check.
        if (codes.isEmpty()) {
            future.set(null);
            return;
        }

        // Every check receives its own future. The supplied future completes once all of them
        // have completed, and fails if any of them fails.
        final var checks = new ArrayList<ListenableFuture<Void>>();
        for (final var entry : codes.entrySet()) {
            final var key = entry.getKey();
            final var map = entry.getValue();
            final var clientIds = map.keySet();
            // The inner keys are holder node names. diffSet gets the connected node and these
            // names, and its future drives the callback.
            final var remover = subscriptionMapper.diffSet(key, clientIds);
            final SettableFuture<Void> check = SettableFuture.create();
            checks.add(check);
            // The check gets the group key as its node id and only this group's map, so its
            // lookups see just these entries.
            final var checker = new HealthCheckCallback(key, map, subscriptionMapper, check, batchId, sessionClient, sessionCache, nodeSupplier.getClusterId());
            // With the direct executor, the callback runs on the thread that completes remover.
            Futures.addCallback(remover, checker, MoreExecutors.directExecutor());
        }
        // results -> null drops the list of check results so the future carries Void.
        future.setFuture(Futures.transform(Futures.allAsList(checks), results -> null, MoreExecutors.directExecutor()));
    }

    /**
     * Example: holders a and b with clean-start sessions connected to n1, plus a holder with a
     * null session, give {n1: {a: refA, b: refB}}. The null one is dropped. Keys of the reply maps
     * are ignored.
     */
    @NotNull
    private Map<String, Map<String, ClientRef>> groupByNode(@NotNull List<Map<String, SessionHolder>> reply) {
        final var overview = new HashMap<String, Map<String, ClientRef>>();
        for (final var sessions : reply) {
            if (sessions == null || sessions.isEmpty()) {
                continue;
            }

            for (final var holder : sessions.entrySet()) {
                final var sessionHolder = holder.getValue();
                final var session = sessionHolder.getSession();
                if (session != null && session.isCleanStart()) {
                    final var nodeChecks = overview.computeIfAbsent(session.getConnectedNode(), v -> new HashMap<>());
                    // A later holder with the same name under the same connected node replaces the
                    // earlier one.
                    nodeChecks.put(sessionHolder.getNodeName(), sessionHolder.getSubscriptions());
                }
            }
        }
        return overview;
    }

    @Override
    public void onFailure(@NotNull final Throwable throwable) {
        future.setException(throwable);
    }

    @Override
    public void onSuccess(@Nullable List<Map<String, SessionHolder>> sessions) {
        collectSessions(sessions);
    }
}
