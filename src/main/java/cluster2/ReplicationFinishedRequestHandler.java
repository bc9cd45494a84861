package cluster2;

import handler.RequestHandler;

import responses.ResponseCallback;
import responses.ResponseStatus;

import cluster3.ReplicationFinishedRequest;

import cluster4.ClusterManager2;

import com.google.common.base.Preconditions;
import com.google.inject.Inject;
import com.hivemq.bootstrap.ioc.lazysingleton.LazySingleton;
import com.hivemq.extension.sdk.api.annotations.NotNull;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A handler that processes replication finished requests from other cluster nodes.
 */
@LazySingleton
public class ReplicationFinishedRequestHandler implements RequestHandler<ReplicationFinishedRequest> {

    private final Logger log = LoggerFactory.getLogger(ReplicationFinishedRequestHandler.class);

    /**
     * Cluster membership view used to decide how to answer the sender.
     */
    private final ClusterManager2 replicationService;

    @Inject
    ReplicationFinishedRequestHandler(final ClusterManager2 replicationService) {

        this.replicationService = replicationService;
    }

    /**
     * Answers a replication finished request with either FAILED or a boolean.
     */
    @Override
    public void handle(@NotNull final ReplicationFinishedRequest request,
                       @NotNull final ResponseCallback response,
                       @NotNull final String sender) {
        Preconditions.checkNotNull(request, "Request must not be null");
        Preconditions.checkNotNull(response, "Response must not be null");
        Preconditions.checkNotNull(sender, "Sender must not be null");

        // A sender that is not reachable gets FAILED, and the known-node check is skipped entirely.
        if (!replicationService.isReachable(sender)) {
            response.reply(ResponseStatus.FAILED);
        } else {
            // replies true only if the sender is known as a cluster node
            final boolean result = replicationService.isKnownNode(sender);
            log.trace("Received replication finished request from {}. Response is {}.", sender, result);
            // The boolean reply tells the sender whether this node has taken it in.
            response.reply(result);
        }

    }
}
