/*
 * Answers a request for the states of all cluster nodes. Each call checks its three arguments and
 * then asks the messenger whether this node is clustered. If it is not, the handler counts the
 * request and replies NOT_RESPONSIBLE. Otherwise it replies with whatever
 * ClusterManager.getAllStates returns. No state is kept between calls apart from the injected
 * services.
 */
package cluster2;

import handler.RequestHandler;

import cluster3.ClusterAllStatesRequest;

import cluster4.ClusterManager;

import cluster5.ClusterMessenger;

import app.metrics2.MetricSet;

import com.google.common.base.Preconditions;
import com.google.inject.Inject;
import com.hivemq.bootstrap.ioc.lazysingleton.LazySingleton;
import com.hivemq.extension.sdk.api.annotations.NotNull;

import responses.ResponseCallback;
import responses.ResponseStatus;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Request handler that answers {@link ClusterAllStatesRequest}s with {@link ClusterManager#getAllStates()}.
 */
@LazySingleton
public class ClusterStatesHandler implements RequestHandler<ClusterAllStatesRequest> {

    private static final Logger logger = LoggerFactory.getLogger(ClusterStatesHandler.class);

    private final @NotNull ClusterManager nodeStates;
    private final @NotNull ClusterMessenger coordinator;
    private final @NotNull MetricSet metrics;

    @Inject
    public ClusterStatesHandler(final @NotNull ClusterManager nodeStates,
                                final @NotNull ClusterMessenger coordinator,
                                final @NotNull MetricSet metrics) {
        this.nodeStates = nodeStates;
        this.coordinator = coordinator;
        this.metrics = metrics;
    }

    @Override
    public void handle(final @NotNull ClusterAllStatesRequest payload, final @NotNull ResponseCallback sender, final @NotNull String senderId) {
        // Null arguments throw NullPointerException before any logging or reply, so the sender
        // gets no answer in that case.
        Preconditions.checkNotNull(payload, "Request must not be null");
        Preconditions.checkNotNull(sender, "Response must not be null");
        Preconditions.checkNotNull(senderId, "Sender must not be null");

        // The guard only avoids the trace call when trace logging is off.
        if(logger.isTraceEnabled()) {
            logger.trace("Received all cluster states request from {}.", senderId);
        }

        // When isClustered is false, the notCoordinatorRequests counter grows by one and the state
        // manager is never read.
        if(!coordinator.isClustered()) {
            logger.trace("Ignoring cluster states fetch request from node {} because this node is not the coordinator.", senderId);
            metrics.notCoordinatorRequests().inc();
            sender.reply(ResponseStatus.NOT_RESPONSIBLE);
            return;
        }

        // The states go back exactly as the manager returns them, with no filtering here.
        sender.reply(nodeStates.getAllStates());
    }
}
