/*
 * Handles a request from a node that wants to move itself into a new cluster state; the sender is
 * that node. First the handler drops requests when this node is not clustered. It replies at once
 * when the state already matches, and it denies senders that are not in the current channel view.
 * After that the requested state picks the path. NOT_JOINED exchanges cluster context with the
 * node. RUNNING either ends a transition or starts replication through joinCluster. JOINING and
 * MERGING ask the other nodes through transitionNode, and MERGE_MINORITY marks the node in both
 * bucket registries. The two registries are the state shared across these paths; the node is added
 * to them during a transition and removed when it ends.
 */
package cluster2;

import handler.RequestHandler;

import mapping.ResponseMapper;

import cluster3.ClusterContextRequest;
import cluster3.ClusterStateRequest;
import cluster3.ReplicationFinishedRequest;
import cluster3.AllowJoinRequest;

import app.cluster4.ClusterContext;

import cluster4.ClusterManager;
import cluster4.ClusterManager2;
import cluster4.ClusterNodeState;
import cluster4.ClusterStore;
import cluster4.ClusterStore.Version;
import cluster4.Condition;

import cluster5.ClusterMessenger;

import cluster.join.ClusterContextCallback;
import cluster.join.JoinStateCallback;

import callback.ResponseClassCallback;

import config2.ConfigReader;

import app.metrics2.MetricSet;
import app.guice.annotations.PoolExecutor;
import app.runtime.ThrowableHelper;

import qualifiers.ClusterQualifier;
import qualifiers.ClusterStoreQualifier;

import bucket.BucketRegistry;

import request.ClusterMessage;

import responses.ResponseCallback;
import responses.ResponseStatus;

import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableMap;
import com.google.common.util.concurrent.FutureCallback;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.ListeningExecutorService;
import com.google.common.util.concurrent.MoreExecutors;
import com.hivemq.bootstrap.ioc.lazysingleton.LazySingleton;
import com.hivemq.extension.sdk.api.annotations.NotNull;
import com.hivemq.extension.sdk.api.annotations.Nullable;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.inject.Inject;

import org.jgroups.Address;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Request handler for {@link ClusterStateRequest}s.
 */
@LazySingleton
public class NodeStateTransitionHandler implements RequestHandler<ClusterStateRequest> {

    private static final Logger logger = LoggerFactory.getLogger(NodeStateTransitionHandler.class);

    private final @NotNull ClusterMessenger clusterService;
    private final @NotNull ClusterManager2 stateQuery;
    private final @NotNull ClusterManager nodeStates;
    /**
     * Supplies this node's transport and discovery types, which passesSanityCheck compares against
     * another node's map.
     */
    private final @NotNull ClusterContext configuration;
    private final @NotNull ClusterStore nodeInfo;
    /**
     * Pool executor used for the async requests and for most callbacks.
     */
    private final @NotNull ListeningExecutorService executor;
    /**
     * Cluster-qualified registry. A node is added here while its RUNNING replication is in
     * progress and in MERGE_MINORITY, and it is removed when a transition finishes.
     */
    private final @NotNull BucketRegistry localNodeStore;
    /**
     * Store-qualified registry. It is cleared for the node on RUNNING paths and filled for
     * MERGE_MINORITY.
     */
    private final @NotNull BucketRegistry remoteNodeStore;
    private final @NotNull MetricSet metrics;
    /**
     * Read only for the topic tree distribution level in passesSanityCheck.
     */
    private final @NotNull ConfigReader topicTree;

    @Inject
    NodeStateTransitionHandler(final @NotNull ClusterMessenger clusterService,
                               final @NotNull ClusterManager2 stateQuery,
                               final @NotNull ClusterManager nodeStates,
                               final @NotNull ClusterContext configuration,
                               final @NotNull ClusterStore nodeInfo,
                               final @PoolExecutor @NotNull ListeningExecutorService executor,
                               final @ClusterQualifier @NotNull BucketRegistry localNodeStore,
                               final @ClusterStoreQualifier @NotNull BucketRegistry remoteNodeStore,
                               final @NotNull ConfigReader topicTree,
                               final @NotNull MetricSet metrics) {
        this.clusterService = clusterService;
        this.stateQuery = stateQuery;
        this.nodeStates = nodeStates;
        this.configuration = configuration;
        this.nodeInfo = nodeInfo;
        this.executor = executor;
        this.topicTree = topicTree;
        this.localNodeStore = localNodeStore;
        this.remoteNodeStore = remoteNodeStore;
        this.metrics = metrics;
    }

    // The sender is the joining node
    @Override
    public void handle(final @NotNull ClusterStateRequest payload, final @NotNull ResponseCallback sender, final @NotNull String senderId) {
        // Null arguments throw before any reply or metric.
        Preconditions.checkNotNull(payload, "Request must not be null");
        Preconditions.checkNotNull(sender, "Response must not be null");
        Preconditions.checkNotNull(senderId, "Joining node must not be null");

        final ClusterNodeState requestedState = payload.getClusterState();
        final String joiningNode = senderId;

        // A node that is not clustered refuses with NOT_RESPONSIBLE and counts the request in
        // notCoordinatorRequests.
        if(!this.clusterService.isClustered()) {
            logger.trace("Ignoring {} state request from node {} because this node is not the coordinator.", requestedState, joiningNode);
            metrics.notCoordinatorRequests().inc();
            sender.reply(ResponseStatus.NOT_RESPONSIBLE);
            return;
        }

        // A repeated request for the state the node already has gets an empty reply and nothing
        // else. For example, a resent RUNNING request does not start a second replication.
        if (requestedState == nodeStates.getState(joiningNode)) {
            logger.trace("Received {} state request from node {}, state is already {}", requestedState, joiningNode, requestedState);
            sender.reply();
            return;
        }

        // There are three ways to be denied: no address is known for the sender, this node reports
        // isLeader, or the channel view lacks the address. Each denial is counted in
        // notInViewRequests and answered with DENIED.
        final Address address = clusterService.lookupAddress(joiningNode);
        if (address == null || (clusterService.isLeader() || !clusterService.getChannel().getView().containsMember(address))) {
            logger.trace("Ignoring {} state request from node {} which is not part of the current view", requestedState, joiningNode);
            metrics.notInViewRequests().inc();
            sender.reply(ResponseStatus.DENIED);
            return;
        }

        logger.trace("Received {} state request from {}.", requestedState, joiningNode);

        switch (requestedState) {

            case NOT_JOINED:

                // This node sends its version and last-seen maps to the joining node and expects
                // an ImmutableMap back, mapped by ResponseMapper. The sender, the state services
                // and this handler are handed to ClusterContextCallback, which runs on the
                // executor.
                Futures.addCallback(clusterService.sendRequestAsyncWithExecutor(createLocalNodeState(),
                    joiningNode,
                    ImmutableMap.class,
                    executor)
                    .submit(new ResponseMapper()), new ClusterContextCallback(joiningNode,
                    requestedState,
                    sender,
                    nodeInfo,
                    clusterService,
                    stateQuery,
                    this,
                    nodeStates,
                    executor), executor);
                break;
            case RUNNING:

                // The condition returns true only when the node's current state is MERGING or
                // JOINING. In that case it also removes the node from both registries as a side
                // effect. The joined flag holds what setStateIf returns.
                final boolean joined = nodeStates.setStateIf(joiningNode, ClusterNodeState.RUNNING, new Condition() {
                    @Override
                    public boolean matches(final Map<String, ClusterNodeState> map) {

                        final boolean isTransitioning = ClusterNodeState.isOneOf(map.get(joiningNode),
                                ClusterNodeState.MERGING,
                                ClusterNodeState.JOINING);

                        if (isTransitioning) {
                            localNodeStore.remove(joiningNode);
                            remoteNodeStore.remove(joiningNode);
                        }

                        return isTransitioning;
                    }
                });

                // A node that was mid-transition is released and forwarded at once, with no
                // replication.
                if (joined) {
                    stateQuery.leaveCluster(joiningNode);
                    stateQuery.forwardMessage(joiningNode, requestedState, sender);

                } else {

                    // Otherwise replication starts and is counted. While it runs, the node is held
                    // in the local registry and kept out of the remote one.
                    metrics.runningReplications().inc();

                    localNodeStore.add(joiningNode);
                    remoteNodeStore.remove(joiningNode);

                    final ListenableFuture<Void> joinFuture = stateQuery.joinCluster(joiningNode);
                    // The state is set before the replication callback fires
                    nodeStates.setState(joiningNode, requestedState);

                    // Success and failure run the same cleanup: the node is removed from both
                    // registries, it leaves the cluster, and the request is forwarded. The sender
                    // is therefore forwarded either way, and only a failure is also logged.
                    Futures.addCallback(joinFuture, new FutureCallback<Void>() {
                        @Override
                        public void onSuccess(@Nullable Void aVoid) {
                            localNodeStore.remove(joiningNode);
                            remoteNodeStore.remove(joiningNode);
                            stateQuery.leaveCluster(joiningNode);
                            stateQuery.forwardMessage(joiningNode, requestedState, sender);
                        }

                        @Override
                        public void onFailure(Throwable throwable) {
                            localNodeStore.remove(joiningNode);
                            remoteNodeStore.remove(joiningNode);
                            stateQuery.leaveCluster(joiningNode);
                            stateQuery.forwardMessage(joiningNode, requestedState, sender);
                            ThrowableHelper.logError("Error at node state transition, replication failed:", throwable);
                        }
                    }, executor);

                }
                break;
            case JOINING:
            case MERGING:

                // Both states are passed on to transitionNode, which polls the other nodes before
                // answering.
                transitionNode(sender, joiningNode, requestedState);
                break;
            case MERGE_MINORITY:

                // Unlike the RUNNING path, the node is added to both registries. Its state is set
                // and the request is forwarded immediately, without replication.
                remoteNodeStore.add(joiningNode);
                localNodeStore.add(joiningNode);
                nodeStates.setState(joiningNode, requestedState);
                stateQuery.forwardMessage(joiningNode, requestedState, sender);
                break;
            default:
                // Any other value, for example SHUTTING_DOWN, throws here, and this method sends
                // no reply.
                throw new IllegalStateException("Received unknown cluster state request.");
        }
    }

    /**
     * Packs this node's version map and last-seen times from ClusterStore into the request used
     * for the NOT_JOINED exchange.
     */
    private ClusterContextRequest createLocalNodeState() {
        return new ClusterContextRequest(nodeInfo.getVersions(), nodeInfo.getLastSeenTimes());
    }

    // Sends a join request to each connected node which is either MERGING, RUNNING, or SHUTTING_DOWN.
    public void transitionNode(final @NotNull ResponseCallback sender, final @NotNull String joiningNode, final @NotNull ClusterNodeState state) {
        // The joining node is among the targets only if it is itself in one of these three states.
        final Set<String> targetNodes = nodeStates.getNodesInStates(ClusterNodeState.MERGING,
                ClusterNodeState.RUNNING,
                ClusterNodeState.SHUTTING_DOWN);

        final List<ListenableFuture<Boolean>> connectedFutures = new ArrayList<>();

        targetNodes.forEach(nodeId -> {

            // Nodes without a messenger key are skipped rather than failed. If no target is left,
            // allAsList gets an empty list and completes with an empty result.
            if(!clusterService.hasKey(nodeId)) {
                return;
            }

            // For each target, its version string is fetched first. A compatible version gets an
            // AllowJoinRequest; any other gets the ReplicationFinishedRequest singleton. Either
            // way the answer is read as a Boolean. The transform runs on the direct executor,
            // while the send itself uses the pool executor.
            final ListenableFuture<Boolean> sanityCheck = Futures.transformAsync(nodeInfo
                            .fetchNodeState(nodeId),

                    remoteConfig -> {

                final ClusterMessage responseMessage;

                // Nodes with a compatible version get the join request
                if (isCompatibleVersion(remoteConfig)) {
                    responseMessage = new AllowJoinRequest(joiningNode);
                } else {
                    responseMessage = ReplicationFinishedRequest.INSTANCE;
                }

                return clusterService.sendRequestAsyncWithExecutor(responseMessage,
                        nodeId,
                        Boolean.class,
                        executor)
                        .submit(new ResponseClassCallback<>(Boolean.class));

                }, MoreExecutors.directExecutor());

            connectedFutures.add(sanityCheck);

        });

        // allAsList fails as a whole when any single request fails, so JoinStateCallback receives
        // either every Boolean answer or that failure.
        final ListenableFuture<List<Boolean>> connectedFuture = Futures.allAsList(connectedFutures);

        Futures.addCallback(connectedFuture, new JoinStateCallback(sender,
                joiningNode,
                state,
                nodeStates,
                stateQuery,
                remoteNodeStore,
                clusterService,
                metrics), executor);
    }

    /**
     * A null version is incompatible, and a version that Version.parse returns null for is
     * accepted. Otherwise only minor and patch count, and major is never consulted. Minor 5 needs
     * patch 8 or more, so 5.7 is false and 5.8 is true. Minor 6 needs patch 5 or more and minor 7
     * needs patch 1 or more. Any minor of 8 or higher passes, and minors below 5 fail.
     */
    public boolean isCompatibleVersion(final @Nullable String version) {
        if (version == null) {
            return false;
        }

        final Version parsedVersion = Version.parse(nodeInfo.normalizeVersion(version));

        if (parsedVersion == null) {
            return true;
        }

        switch (parsedVersion.minor) {
            case 5:
                return parsedVersion.patch >= 8;
            case 6:
                return parsedVersion.patch >= 5;
            case 7:
                return parsedVersion.patch >= 1;
            default:
                return parsedVersion.minor >= 8;
        }
    }

    /**
     * Compares another node's configuration map with this node's settings. The first check that
     * fails logs an error and returns false. Both type keys must be present, and the transport and
     * discovery types must equal this node's. The equality is tested with the local value as the
     * receiver.
     */
    public boolean passesSanityCheck(final @NotNull ImmutableMap<String, Object> map) {
        if (!map.containsKey("transport.type")) {
            logger.error("Sanity check failed because the 'transport.type' configuration was not present on the other node.");
            return false;
        }
        if (!map.containsKey("discovery.type")) {
            logger.error("Sanity check failed because the 'discovery.type' configuration was not present on the other node.");
            return false;
        }
        if (!configuration.getTransportConfig().getType().equals(map.get("transport.type"))) {
            logger.error("Sanity check failed because the 'transport.type' configuration was not equal: This node: '{}'  Other node: '{}'",
                    configuration.getTransportConfig().getType().toString(), map.get("transport.type").toString());
            return false;
        }
        if (!configuration.getDiscoveryConfig().getType().equals(map.get("discovery.type"))) {
            logger.error("Sanity check failed because the 'discovery.type' configuration was not equal: This node: '{}'  Other node: '{}'",
                    configuration.getDiscoveryConfig().getType().toString(), map.get("discovery.type").toString());
            return false;
        }

        // Nodes that do not send the distribution level use the value 3
        Integer distributionLevel = (Integer) map.get("topic-tree.topic-level-distribution");
        if (distributionLevel == null) {
            distributionLevel = 3;
        }
        if (topicTree.getInt("topic-tree.distribution-level") != distributionLevel.intValue()) {
            logger.error("Sanity check failed because the 'Topic Tree Distribution Level' configuration was not equal: This node: '{}'  Other node: '{}'",
                    Integer.valueOf(topicTree.getInt("topic-tree.distribution-level")), distributionLevel);
            return false;
        }
        return true;
    }

}
