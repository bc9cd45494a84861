/*
 * Replies whether the node named in the payload is leaving, as reported by
 * LeaveReplicationService.isLeaving.
 */
package cluster2;

import handler.RequestHandler;

import cluster3.LeaveReplicationInProgressRequest;

import responses.ResponseCallback;

import cluster4.LeaveReplicationService;

import com.hivemq.bootstrap.ioc.lazysingleton.LazySingleton;
import com.hivemq.extension.sdk.api.annotations.NotNull;

import javax.inject.Inject;

/**
 * Handler that responds to requests asking whether a node is leaving or not.
 */
@LazySingleton
public class NodeStatusHandler implements RequestHandler<LeaveReplicationInProgressRequest> {

    private final @NotNull LeaveReplicationService nodeStatusReader;

    @Inject
    public NodeStatusHandler(final @NotNull LeaveReplicationService nodeStatusReader) {
        this.nodeStatusReader = nodeStatusReader;
    }

    @Override
    public void handle(final @NotNull LeaveReplicationInProgressRequest payload,
                       final @NotNull ResponseCallback sender,
                       final @NotNull String senderId) {

        // The boolean is sent unchanged, and the senderId is ignored. No null checks are made
        // here.
        sender.reply(nodeStatusReader.isLeaving(payload.getNodeId()));
    }

}
