/*
 * Replies whether the payload's node id is among the ids held by the cluster-qualified bucket
 * registry.
 */
package cluster2;

import handler.RequestHandler;

import cluster3.IsNodeConnectedRequest;

import responses.ResponseCallback;

import qualifiers.ClusterQualifier;

import bucket.BucketRegistry;

import com.hivemq.bootstrap.ioc.lazysingleton.LazySingleton;
import com.hivemq.extension.sdk.api.annotations.NotNull;

import javax.inject.Inject;

/**
 * Handler that responds to requests asking whether a node is contained in the cluster registry.
 */
@LazySingleton
public class NodeInViewHandler implements RequestHandler<IsNodeConnectedRequest> {

    private final @NotNull BucketRegistry nodeIds;

    @Inject
    public NodeInViewHandler(final @NotNull @ClusterQualifier BucketRegistry nodeIds) {
        this.nodeIds = nodeIds;
    }

    @Override
    public void handle(final @NotNull IsNodeConnectedRequest payload,
                       final @NotNull ResponseCallback sender,
                       final @NotNull String senderId) {

        // Membership is tested with contains on the result of getAll, and the senderId is ignored.
        sender.reply(nodeIds.getAll().contains(payload.getNodeId()));
    }

}
