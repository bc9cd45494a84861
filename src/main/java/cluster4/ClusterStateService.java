package cluster4;

import app.license2.LicenseCheckReason;

import bucket.BucketRegistry;

import callback.ResponseClassCallbackSupplier;

import cluster3.ClusterStateNotification;
import cluster3.ClusterStateRequest;

import cluster5.ClusterMessenger;

import com.google.common.collect.ImmutableList;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.MoreExecutors;
import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.hivemq.extension.sdk.api.annotations.NotNull;
import com.hivemq.extension.sdk.api.annotations.Nullable;

import app.futures.FutureUtils;

import config2.ConfigReader;
import config2.ConfigurationDefaults;

import license3.LicenseCheckRequest;
import license3.LicenseDetails;

import org.jgroups.Address;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import qualifiers.ClusterQualifier;
import qualifiers.ClusterStoreQualifier;

import responses.ResponseCallback;
import responses.ResponseStatus;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import javax.inject.Provider;

/**
 * Keeps this node's picture of the cluster's node states and buckets in step with the view and
 * with the state changes the coordinator announces. A RUNNING node owns buckets; a JOINING or
 * MERGING node holds data but owns none yet; any other node neither.
 */
@Singleton
public class ClusterStateService implements ClusterManager2 {

    private static final @NotNull Logger log = LoggerFactory.getLogger(ClusterStateService.class);

    private final @NotNull ClusterManager clusterManager;
    private final @NotNull BucketRegistry clusterBuckets;
    private final @NotNull BucketRegistry storeBuckets;
    private final @NotNull Provider<ClusterMessenger> messengerProvider;
    private final @NotNull ConfigReader config;
    /** Absent in a node built from the cluster modules alone, which holds no data to hand over. */
    @Inject(optional = true)
    private @Nullable Provider<BulkPersistenceLoader> loaderProvider;
    @Inject(optional = true)
    private @Nullable Provider<LeaveReplicationService> leaveReplicationProvider;

    @Inject
    public ClusterStateService(final @NotNull ClusterManager clusterManager,
                               final @ClusterQualifier @NotNull BucketRegistry clusterBuckets,
                               final @ClusterStoreQualifier @NotNull BucketRegistry storeBuckets,
                               final @NotNull Provider<ClusterMessenger> messengerProvider,
                               final @NotNull ConfigReader config) {
        this.clusterManager = clusterManager;
        this.clusterBuckets = clusterBuckets;
        this.storeBuckets = storeBuckets;
        this.messengerProvider = messengerProvider;
        this.config = config;
    }

    /**
     * Sets a node's state and its place in the buckets.
     */
    public void applyState(final @NotNull String nodeId, final @NotNull ClusterNodeState state) {
        switch (state) {
            case RUNNING:
                clusterBuckets.addNode(nodeId);
                storeBuckets.addNode(nodeId);
                break;
            case JOINING:
            case MERGING:
                clusterBuckets.removeNode(nodeId);
                storeBuckets.addNode(nodeId);
                break;
            default:
                clusterBuckets.removeNode(nodeId);
                storeBuckets.removeNode(nodeId);
        }
        clusterManager.setNodeState(nodeId, state);
    }

    @Override
    public @NotNull ListenableFuture<Void> publish(final @NotNull ClusterStateNotification target) {
        log.debug("Node {} is now {}", target.getNodeId(), target.getClusterState());
        final ClusterNodeState previous = clusterManager.getNodeState(target.getNodeId());
        applyState(target.getNodeId(), target.getClusterState());
        // A node RUNNING without being seen joining here (the coordinator has set it already) gets
        // the data of this node too, as DefaultStateSynchronizer does for such a node.
        if (target.getClusterState() == ClusterNodeState.RUNNING && !target.getNodeId().equals(messengerProvider.get().getClusterName())
                && !ClusterNodeState.isOneOf(previous, ClusterNodeState.RUNNING, ClusterNodeState.JOINING, ClusterNodeState.MERGING)) {
            FutureUtils.logFailures(joinCluster(target.getNodeId()));
        }
        return Futures.immediateFuture(null);
    }

    /**
     * Brings this node into the cluster: as its coordinator it is RUNNING at once; otherwise it
     * asks the coordinator to let it run, which announces the new state to every node.
     */
    @Override
    public @NotNull ListenableFuture<Void> initialize() {
        final ClusterMessenger messenger = messengerProvider.get();
        final String self = messenger.getClusterName();
        final String coordinator = messenger.getLocalNodeId();
        // The topic tree lives in memory: it gets the stored subscriptions of the sessions this node holds.
        final ListenableFuture<Void> restored = loaderProvider == null ? Futures.immediateFuture(null)
                : loaderProvider.get().restoreTopicTree(Set.of(self), segment -> true, topic -> new String[]{self});
        if (coordinator == null || coordinator.equals(self)) {
            applyState(self, ClusterNodeState.RUNNING);
            return restored;
        }
        applyState(self, ClusterNodeState.JOINING);
        // The states fetched from the coordinator at the join (ClusterJoin) reached the cluster
        // manager only; the buckets follow them here.
        for (final String node : clusterManager.getNodesInStates(ClusterNodeState.RUNNING, ClusterNodeState.JOINING, ClusterNodeState.MERGING)) {
            final ClusterNodeState state = clusterManager.getNodeState(node);
            if (!node.equals(self) && state != null) {
                applyState(node, state);
            }
        }
        return FutureUtils.allAsList(ImmutableList.of(restored, Futures.transform(
                messenger.sendRequestAsync(new ClusterStateRequest(ClusterNodeState.RUNNING), coordinator, Void.class)
                        .submit(new ResponseClassCallbackSupplier<Void, ClusterStateRequest>(Void.class).get()),
                ignored -> {
                    if (clusterManager.getNodeState(self) != ClusterNodeState.RUNNING) {
                        applyState(self, ClusterNodeState.RUNNING);
                    }
                    return null;
                }, MoreExecutors.directExecutor())));
    }

    /**
     * A node left the view: it owns and holds nothing any more; clean is true when it left in a
     * merge.
     */
    @Override
    public void setMemberState(final @NotNull Address address, final boolean clean) {
        final String nodeId = messengerProvider.get().resolveClusterId(address);
        log.info("Node {} left the cluster", nodeId);
        applyState(nodeId, clean ? ClusterNodeState.MERGE_MINORITY : ClusterNodeState.NOT_JOINED);
        clusterManager.removeNode(nodeId);
        handOverAfterLeave(nodeId);
    }

    /**
     * The keys the left node held have new holders among the remaining nodes: what this node holds
     * is handed over to each of them as to a joining node, while its leave replication is in
     * progress (LeaveReplicationService answers the other nodes).
     */
    private void handOverAfterLeave(final @NotNull String nodeId) {
        if (leaveReplicationProvider == null) {
            return;
        }
        final LeaveReplicationService leaves = leaveReplicationProvider.get();
        leaves.markLeaving(nodeId);
        final List<ListenableFuture<Void>> handOvers = new ArrayList<>();
        for (final String node : clusterBuckets.getNodes()) {
            if (!node.equals(messengerProvider.get().getClusterName())) {
                handOvers.add(joinCluster(node));
            }
        }
        final ListenableFuture<Void> handedOver = FutureUtils.allAsList(handOvers);
        FutureUtils.logFailures(handedOver);
        handedOver.addListener(() -> leaves.unmarkLeaving(nodeId), MoreExecutors.directExecutor());
    }

    /**
     * A node entered the view: a state it had from an earlier membership no longer holds.
     */
    @Override
    public void removeMember(final @NotNull Address address) {
        final ClusterMessenger messenger = messengerProvider.get();
        final String nodeId = messenger.resolveClusterId(address);
        if (!nodeId.equals(messenger.getClusterName())) {
            log.info("Node {} entered the cluster view", nodeId);
            clusterManager.removeNode(nodeId);
        }
    }

    /**
     * The members of a minority partition after a merge: they hold data but own nothing until they
     * join again.
     */
    @Override
    public void setMembers(final @NotNull Set<Address> topology) {
        final ClusterMessenger messenger = messengerProvider.get();
        for (final Address address : topology) {
            final String nodeId = messenger.resolveClusterId(address);
            clusterBuckets.removeNode(nodeId);
            storeBuckets.addNode(nodeId);
            clusterManager.setNodeState(nodeId, ClusterNodeState.MERGE_MINORITY);
        }
    }

    /**
     * Announces the node's new state to every node (this one included) and answers the node once
     * all have taken it over.
     */
    @Override
    public void forwardMessage(final @NotNull String nodeId, final @NotNull ClusterNodeState message, final @NotNull ResponseCallback callback) {
        final ListenableFuture<Void> announced = messengerProvider.get().sendRequest(new ClusterStateNotification(nodeId, message),
                Void.class, new ResponseClassCallbackSupplier<>(Void.class), true);
        announced.addListener(() -> {
            try {
                Futures.getDone(announced);
                callback.reply();
            } catch (final Exception e) {
                log.warn("Announcing state {} of node {} failed", message, nodeId, e);
                callback.reply(ResponseStatus.FAILED);
            }
        }, MoreExecutors.directExecutor());
    }

    /**
     * Data hand-over to a joining node: the client sessions, subscriptions, retained messages,
     * session attributes, client queues and topic tree segments this node holds whose key the node now owns or backs up
     * (on the ring that already holds it) are sent to it page by page; the future completes when
     * all passes are done.
     */
    @Override
    public @NotNull ListenableFuture<Void> joinCluster(final @NotNull String nodeId) {
        log.debug("Node {} joins the cluster", nodeId);
        if (loaderProvider == null) {
            return Futures.immediateFuture(null);
        }
        final BulkPersistenceLoader loader = loaderProvider.get();
        final NodeKeyFilter filter = new NodeKeyFilter(nodeId, clusterBuckets.contains(nodeId) ? clusterBuckets : storeBuckets,
                config.getInt(ConfigurationDefaults.clusterReplicationReplicaCount));
        final Set<String> target = Set.of(nodeId);
        return FutureUtils.allAsList(ImmutableList.of(loader.restoreClientSessions(target, filter),
                loader.restoreSessionSubscriptions(target, filter), loader.restoreRetainedMessages(target, filter),
                loader.restoreSessionAttributes(target, filter), loader.restoreQueuedMessages(target, filter),
                loader.restoreTopicTree(target, topic -> filter.split(topic).length > 0, filter)));
    }

    @Override
    public void leaveCluster(final @NotNull String nodeId) {
        log.debug("Hand-over to node {} finished", nodeId);
    }

    @Override
    public boolean isKnownNode(final @NotNull String nodeId) {
        return clusterManager.getNodeState(nodeId) != null;
    }

    @Override
    public boolean isCoordinator() {
        return messengerProvider.get().isClustered();
    }

    @Override
    public boolean isReachable(final @NotNull String nodeId) {
        return messengerProvider.get().hasKey(nodeId);
    }

    /**
     * Tells every node that this one shuts down.
     */
    @Override
    public @NotNull ListenableFuture<Void> shutdown() {
        final ClusterMessenger messenger = messengerProvider.get();
        if (!messenger.isConnected()) {
            return Futures.immediateFuture(null);
        }
        return messenger.sendRequest(new ClusterStateNotification(messenger.getClusterName(), ClusterNodeState.SHUTTING_DOWN),
                Void.class, new ResponseClassCallbackSupplier<>(Void.class), true);
    }

    @Override
    public @NotNull ListenableFuture<CheckResult> fetchState(final @NotNull String nodeId, final @NotNull LicenseDetails details) {
        return messengerProvider.get().sendRequestAsync(new LicenseCheckRequest(details, LicenseCheckReason.LICENSE_CHANGED), nodeId, CheckResult.class)
                .submit(new ResponseClassCallbackSupplier<CheckResult, LicenseCheckRequest>(CheckResult.class).get());
    }
}
