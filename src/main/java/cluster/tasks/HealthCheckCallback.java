/*
 * Handles the reply to a request that returns a set of client ids for one node. For each listed
 * client that the registry currently maps to this node's name, it stores the client's entry with
 * meta data through the persistence service. The supplied future completes once those stores
 * finish. A null reply, or a failure caused by a SuspectedException, completes the future without
 * error; any other failure fails it.
 */
package cluster.tasks;

import bucket.BucketRegistry;
import client.ClientRef;
import app.clientsession.PersistenceService;
import app.futures.FutureUtils;
import metrics.SchedulerHolder;
import com.google.common.collect.ImmutableList;
import com.google.common.util.concurrent.FutureCallback;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.MoreExecutors;
import com.google.common.util.concurrent.SettableFuture;
import com.hivemq.extension.sdk.api.annotations.NotNull;
import com.hivemq.extension.sdk.api.annotations.Nullable;
import matcher.BucketExecutor;

import java.util.Map;
import java.util.Set;

import org.jgroups.SuspectedException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class HealthCheckCallback implements FutureCallback<Set<String>> {

    private static final Logger logger = LoggerFactory.getLogger(HealthCheckCallback.class);

    @NotNull
    private final String nodeId;

    @NotNull
    private final Map<String, ClientRef> clientSessions;

    @NotNull
    private final PersistenceService sessionRemover;

    @NotNull
    private final SettableFuture<Void> future;

    /**
     * Passed to requestSender.execute as the time limit of the collecting step.
     */
    private final int timeout;

    @NotNull
    private final BucketExecutor requestSender;

    @NotNull
    private final BucketRegistry clientFilter;

    /**
     * Compared with the registry lookup, so only clients mapped to exactly this name are handled.
     */
    @NotNull
    private final String nodeName;

    public HealthCheckCallback(
            @NotNull final String nodeId,
            @NotNull final Map<String, ClientRef> clientSessions,
            @NotNull final PersistenceService sessionRemover,
            @NotNull final SettableFuture<Void> future,
            int timeout,
            @NotNull final BucketExecutor requestSender,
            @NotNull final BucketRegistry clientFilter,
            @NotNull final String nodeName) {
        this.nodeId = nodeId;
        this.clientSessions = clientSessions;
        this.sessionRemover = sessionRemover;
        this.future = future;
        this.timeout = timeout;
        this.requestSender = requestSender;
        this.clientFilter = clientFilter;
        this.nodeName = nodeName;
    }

    /**
     * The lambda fills the builder as it runs, so futures.build() must not be called until
     * collector completes. transformAsync defers it to that point and then waits for the combined
     * stores. If collector fails, the supplied future fails without combining anything.
     */
    public void checkConnectedClients(@Nullable final Set<String> clients) {
        if (clients == null) {
            future.set(null);
            return;
        }

        final var futures = ImmutableList.<ListenableFuture<Void>>builder();
        final var collector = requestSender.execute(timeout, messageStore -> {
            for (final var clientId : clients) {
                // Clients whose lookup returns any other value, including null, are skipped,
                // because nodeName.equals(null) is false.
                final var node = clientFilter.lookupNode(clientId, false);
                if (!nodeName.equals(node)) {
                    continue;
                }

                // Null when the client has no entry in the map; it is passed on as is.
                final var subscriptions = clientSessions.get(clientId);
                // Stored with the constants true and Long.MAX_VALUE and tagged with nodeId rather
                // than nodeName.
                futures.add(sessionRemover.storeWithMeta(clientId, nodeId, true, Long.MAX_VALUE, subscriptions));
            }

            return null;
        }, SchedulerHolder.pool.get());
        future.setFuture(Futures.transformAsync(collector, v -> FutureUtils.combineAll(futures.build()), MoreExecutors.directExecutor()));
    }

    @Override
    public void onFailure(@NotNull final Throwable throwable) {
        // Here the future completes normally rather than failing, so any combination that waits on
        // it is not failed by an unreachable node.
        if (throwable instanceof SuspectedException) {
            logger.trace("Postponing health-check for connected clients because node {} is unreachable", nodeId);
            future.set(null);
        } else {
            future.setException(throwable);
        }
    }

    @Override
    public void onSuccess(@Nullable Set<String> clients) {
        checkConnectedClients(clients);
    }

}
