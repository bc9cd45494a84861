/*
 * Decides whether the node named in the request may join, and replies with a single boolean. Three
 * checks run in order, and the first one that fails replies false. The messenger must hold a key
 * for the node, ClusterManager2 must not report isCoordinator, and no node may be MERGING, JOINING
 * or SHUTTING_DOWN. True is sent only when all three pass. The senderId argument is not used.
 */
package cluster2;

import handler.RequestHandler;

import cluster3.AllowJoinRequest;

import cluster4.ClusterManager;
import cluster4.ClusterManager2;
import cluster4.ClusterNodeState;

import cluster5.ClusterMessenger;

import responses.ResponseCallback;

import com.hivemq.bootstrap.ioc.lazysingleton.LazySingleton;
import com.hivemq.extension.sdk.api.annotations.NotNull;

import java.util.Set;

import javax.inject.Inject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Request handler that decides whether {@link AllowJoinRequest}s are granted.
 */
@LazySingleton
public class JoinRequestHandler implements RequestHandler<AllowJoinRequest> {

    private static final @NotNull Logger logger = LoggerFactory.getLogger(JoinRequestHandler.class);

    private final @NotNull ClusterMessenger clusterService;
    private final @NotNull ClusterManager2 stateQuery;
    private final @NotNull ClusterManager nodeStates;

    @Inject
    public JoinRequestHandler(final @NotNull ClusterMessenger clusterService,
                              final @NotNull ClusterManager2 stateQuery,
                              final @NotNull ClusterManager nodeStates) {
        this.clusterService = clusterService;
        this.stateQuery = stateQuery;
        this.nodeStates = nodeStates;
    }

    @Override
    public void handle(final @NotNull AllowJoinRequest payload, final @NotNull ResponseCallback sender, final @NotNull String senderId) {

        // The node checked is the one named in the payload, not the sender. Without a key for it
        // in the messenger, the request is denied and logged at info level.
        if (!clusterService.hasKey(payload.getNodeId())) {
            logger.info("Denying join request for node {}, because there is no established connection to this node yet", payload.getNodeId());
            sender.reply(false);
            return;
        }

        // A true isCoordinator answer denies the join without any log entry.
        if (stateQuery.isCoordinator()) {
            sender.reply(false);
            return;
        }

        // A single node in any of these three states is enough to deny. For example, one node
        // still JOINING makes the reply false, and the whole set is logged at debug level.
        Set<String> transitioningNodes = nodeStates.getNodesInStates(ClusterNodeState.MERGING, ClusterNodeState.JOINING, ClusterNodeState.SHUTTING_DOWN);

        if (!transitioningNodes.isEmpty()) {
            logger.debug("Denying join request for node {}, because there are nodes in transitioning states: {}", payload.getNodeId(), transitioningNodes);
            sender.reply(false);
            return;
        }

        // Reached only after all three checks have passed.
        sender.reply(true);
    }

}
