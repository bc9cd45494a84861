/*
 * Records a node's version information, reported by another cluster node, in the cluster store and
 * acknowledges it. handle checks its arguments, logs the sender at trace level, stores the
 * request's address together with its node id, and sends an empty reply.
 */
package cluster2;

import handler.RequestHandler;

import responses.ResponseCallback;

import cluster4.ClusterStore;

import cluster3.NodeInformationRequest;

import com.google.common.base.Preconditions;
import com.google.inject.Inject;
import com.hivemq.bootstrap.ioc.lazysingleton.LazySingleton;
import com.hivemq.extension.sdk.api.annotations.NotNull;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Handles {@link NodeInformationRequest} messages from other cluster nodes.
 */
@LazySingleton
public class ClusterVersionRequestHandler implements RequestHandler<NodeInformationRequest> {

    private static final Logger log = LoggerFactory.getLogger(ClusterVersionRequestHandler.class);

    private final ClusterStore clusterVersionService;

    @Inject
    public ClusterVersionRequestHandler(final ClusterStore clusterVersionService) {
        this.clusterVersionService = clusterVersionService;
    }

    @Override
    public void handle(@NotNull final NodeInformationRequest request,
                       @NotNull final ResponseCallback response,
                       @NotNull final String sender) {
        // Null arguments are rejected with NullPointerException before anything is stored.
        Preconditions.checkNotNull(request, "Request must not be null");
        Preconditions.checkNotNull(response, "Response must not be null");
        Preconditions.checkNotNull(sender, "Sender must not be null");

        log.trace("Received cluster version request from {}.", sender);
        // Both values come from the request itself; the sender string is only used for logging.
        clusterVersionService.setVersion(request.getAddress(), request.getNodeId());
        // The reply carries no payload or status argument; it only tells the sender the request
        // was handled.
        response.reply();
    }
}
