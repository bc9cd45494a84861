/*
 * Fetches the states of all cluster nodes during startup, hands them to the ClusterMessageHandler
 * and fails startup if they cannot be obtained. joinCluster sends a ClusterAllStatesRequest to the
 * node id the messenger reports and blocks up to ten minutes for the answer. NodeStatesCallback
 * re-sends the request when the target is not responsible and schedules a retry on timeout,
 * re-reading the target each time.
 */
package cluster5;

import com.google.common.annotations.VisibleForTesting;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.MoreExecutors;
import com.hivemq.extension.sdk.api.annotations.NotNull;

import app.runtime.ThrowableHelper;
import callback.FutureResponseCallback;
import cluster3.ClusterAllStatesRequest;
import request.RequestExecution;
import startup.FatalStartupException;

import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ClusterJoin {
    private static final Logger logger = LoggerFactory.getLogger(ClusterJoin.class);

    @VisibleForTesting
    public static void joinCluster(@NotNull final ClusterMessageHandler clusterMessageHandler,
                                   @NotNull final ClusterMessenger clusterService) {

        String coordinator = clusterService.getLocalNodeId();
        // A null id ends the join without sending a request or setting node states.
        if (coordinator == null) {
            return;
        }

        // The request is sent only when the reported id differs from the cluster name; if they are
        // equal the method returns with node states untouched.
        if (!clusterService.getClusterName().equals(coordinator)) {

            final ListenableFuture future = clusterService
                    .sendRequestAsyncWithExecutor(ClusterAllStatesRequest.INSTANCE, coordinator, Map.class, MoreExecutors.directExecutor())
                    .submit(new NodeStatesCallback(clusterService));
            try {
                // Blocks startup for at most ten minutes; a timeout raises TimeoutException, which
                // the catch below turns into a fatal startup failure.
                Map nodeStates = (Map) future.get(10, TimeUnit.MINUTES);
                if (nodeStates == null) {
                    logger.error("Cluster join failed, please try again. Reason: not able to fetch cluster node states in fallback");
                    // Thrown inside the try, so the catch below also receives it, logs the error a
                    // second time and throws a new FatalStartupException(false).
                    throw new FatalStartupException(false);
                }

                clusterMessageHandler.setNodeStates(nodeStates);

            } catch (Throwable e) {
                logger.error("Cluster join failed, please try again. Reason: not able to fetch cluster node states in fallback");
                logger.debug("Original exception:", e);
                // Every Throwable is first passed to ThrowableHelper.rethrowIfError; if that
                // returns, startup fails with FatalStartupException(false).
                ThrowableHelper.rethrowIfError(e);
                throw new FatalStartupException(false);

            }

        }
    }

    private static class NodeStatesCallback extends FutureResponseCallback<Map, ClusterAllStatesRequest> {

        @NotNull private final ClusterMessenger service;

        public NodeStatesCallback(@NotNull ClusterMessenger service) {
            this.service = service;
        }

        @Override
        public void onNotResponsible(@NotNull final RequestExecution<Map, ClusterAllStatesRequest> execution) {
            fetchNodeStates();
        }

        @Override
        public void onTimeout(@NotNull final RequestExecution<Map, ClusterAllStatesRequest> execution) {
            // scheduleRetry, inherited from FutureResponseCallback, is given the re-fetch to run
            // later.
            scheduleRetry(execution, () -> fetchNodeStates());
        }

        private void fetchNodeStates() {
            String primaryClusterNode = service.getLocalNodeId();
            // A null id, or one equal to the cluster name, stops retrying by completing the
            // inherited future with an empty map.
            if ((primaryClusterNode == null) || service.getClusterName().equals(primaryClusterNode)) {
                future.set(Map.of());
            } else {
                // Re-registers this same callback, so onNotResponsible and onTimeout keep driving
                // further attempts.
                service.sendRequestAsyncWithExecutor(
                        ClusterAllStatesRequest.INSTANCE, primaryClusterNode, Map.class, MoreExecutors.directExecutor()).addCallback(this);
            }
        }
    }
}
