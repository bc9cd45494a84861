/*
 * Decides a node's join request once the join votes of other nodes have arrived. onSuccess passes
 * the vote list to onJoinStatesReceived. A single false vote denies the join, and a failed
 * clustered check answers NOT_RESPONSIBLE and counts it in the metrics. Otherwise the sender's
 * state is set unless it is joining, shutting down or merging. On success the node is registered,
 * joined and its message forwarded, in that order; a failed vote request is answered with FAILED.
 */
package cluster.join;

import responses.ResponseCallback;
import responses.ResponseStatus;

import cluster4.ClusterManager;
import cluster4.ClusterManager2;
import cluster4.ClusterNodeState;
import cluster4.Condition;

import cluster5.ClusterMessenger;

import bucket.BucketRegistry;

import app.metrics2.MetricSet;

import com.google.common.util.concurrent.FutureCallback;
import com.hivemq.extension.sdk.api.annotations.NotNull;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * FutureCallback that processes the join state result.
 * It accepts or denies the requesting node based on the received join states.
 */
public class JoinStateCallback implements FutureCallback {

    @NotNull
    private final static Logger log = LoggerFactory.getLogger(JoinStateCallback.class);

    @NotNull
    private final ResponseCallback response;
    @NotNull
    private final String sender;
    @NotNull
    private final ClusterNodeState nodeInfo;
    @NotNull
    private final ClusterManager stateService;
    @NotNull
    private final ClusterManager2 clusterStateService;
    /**
     * Registry in which the sender is registered once its state is accepted.
     */
    @NotNull
    private final BucketRegistry joinNotifier;
    /**
     * Its isClustered result decides whether this node still handles the join.
     */
    @NotNull
    private final ClusterMessenger coordinatorChecker;
    @NotNull
    private final MetricSet metrics;

    public JoinStateCallback(
            @NotNull final ResponseCallback response,
            @NotNull final String sender,
            @NotNull final ClusterNodeState nodeInfo,
            @NotNull final ClusterManager stateService,
            @NotNull final ClusterManager2 clusterStateService,
            @NotNull final BucketRegistry joinNotifier,
            @NotNull final ClusterMessenger coordinatorChecker,
            @NotNull final MetricSet metrics) {

        this.response = response;
        this.sender = sender;
        this.nodeInfo = nodeInfo;
        this.stateService = stateService;
        this.clusterStateService = clusterStateService;
        this.joinNotifier = joinNotifier;
        this.coordinatorChecker = coordinatorChecker;
        this.metrics = metrics;
    }

    @Override
    public void onSuccess(Object result) {
        // The cast is unchecked; a result of another type fails only where elements are read as
        // booleans.
        onJoinStatesReceived((List<Boolean>) result);
    }

    public void onJoinStatesReceived(@NotNull final List<Boolean> states) {
        // Any false vote denies the join. For example, [true, false, true] yields DENIED, while an
        // empty list passes this check.
        if (states.contains(false)) {
            log.trace("Denying {} state request from node {} because one or more nodes did not allow the join.", nodeInfo, sender);
            response.reply(ResponseStatus.DENIED);
            return;
        }

        // we check, if we are still the coordinator.
        if (!coordinatorChecker.isClustered()) {
            log.trace("Denying {} state request from node {} because this node is not the coordinator anymore.", nodeInfo, sender);

            // The counter is raised only on this path, before the reply, so each NOT_RESPONSIBLE
            // answer given here is counted.
            metrics.notResponsibleCounter().inc();

            response.reply(ResponseStatus.NOT_RESPONSIBLE);
            return;
        }

        // set the state for the sender node
        final boolean setSuccess = stateService.setState(sender, nodeInfo, Condition.noneOf(ClusterNodeState.JOINING).and(Condition.noneOf(ClusterNodeState.SHUTTING_DOWN)).and(Condition.noneOf(ClusterNodeState.MERGING)));
        if (setSuccess) {
            // Registration and joining come before forwarding, so the sender is known to both
            // services when its message is passed on.
            joinNotifier.registerNode(sender);
            clusterStateService.joinCluster(sender);
            clusterStateService.forwardMessage(sender, nodeInfo, response);
        } else {
            // A refused state change answers DENIED, the same status as a negative vote.
            response.reply(ResponseStatus.DENIED);
        }
    }

    @Override
    public void onFailure(Throwable t) {
        // A failed vote request is answered with FAILED and is not logged here.
        response.reply(ResponseStatus.FAILED);
    }
}
