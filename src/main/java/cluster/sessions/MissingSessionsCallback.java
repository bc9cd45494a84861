/*
 * Reacts to the result of a request that lists what is missing for one node. On success it
 * restores that node's client sessions and subscriptions using a filter built from the received
 * set, counts the set's size in the missing-sessions metric, and ties the supplied future to both
 * restores. On failure it fails that future and logs the error.
 */
package cluster.sessions;

import app.futures.FutureUtils;
import app.metrics2.MetricSet;
import app.runtime.ThrowableHelper;
import cluster4.BulkPersistenceLoader;
import com.google.common.util.concurrent.FutureCallback;
import com.google.common.util.concurrent.SettableFuture;
import com.hivemq.extension.sdk.api.annotations.NotNull;

import java.util.Set;

public class MissingSessionsCallback implements FutureCallback<Set> {

    @NotNull
    private final String nodeId;

    @NotNull
    private final SettableFuture<Void> future;

    @NotNull
    private final BulkPersistenceLoader sessionClient;

    @NotNull
    private final MetricSet metrics;

    public MissingSessionsCallback(
            @NotNull final String nodeId,
            @NotNull final SettableFuture<Void> future,
            @NotNull final BulkPersistenceLoader sessionClient,
            @NotNull final MetricSet metrics) {
        this.nodeId = nodeId;
        this.future = future;
        this.sessionClient = sessionClient;
        this.metrics = metrics;
    }

    /**
     * Both restores start before the counter is incremented and share one filter. Passing
     * Set.of(nodeId) limits each restore to this single node. The supplied future completes only
     * when the combined result of the two restores does.
     */
    public void onSessionsReceived(@NotNull final Set patterns) {
        final var request = new NodeClientFilter(nodeId, patterns);
        final var clientsFuture = sessionClient.restoreClientSessions(Set.of(nodeId), request);
        final var subscriptionsFuture = sessionClient.restoreSessionSubscriptions(Set.of(nodeId), request);

        // Adds one per received element, so an empty set adds zero.
        metrics.missingSessionsCounter().inc(patterns.size());
        future.setFuture(FutureUtils.combine(clientsFuture, subscriptionsFuture));
    }

    @Override
    public void onFailure(@NotNull final Throwable throwable) {
        // The future is failed before logging, so waiters see the error before the log call runs.
        future.setException(throwable);
        ThrowableHelper.logError("Missing sessions request failed for node " + nodeId, throwable);
    }

    @Override
    public void onSuccess(Set topics) {
        onSessionsReceived(topics);
    }

}
