/*
 * Tracks nodes leaving the cluster and builds a future that completes once a polling chain has
 * ended for every node listed in the registry. Each chain runs a version check and then two
 * polling loops: one with IsNodeConnectedRequest, then one with LeaveReplicationInProgressRequest.
 * Each loop retries on the scheduler every retryIntervalMs. markLeaving puts a node into both
 * lists. The pending entry is removed only when all chains of leaveReplication succeed, while
 * unmarkLeaving clears only the leaving entry.
 */
package cluster4;

import com.google.common.collect.ImmutableList;
import com.google.common.util.concurrent.FutureCallback;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.ListeningScheduledExecutorService;
import com.google.common.util.concurrent.MoreExecutors;
import com.google.common.util.concurrent.SettableFuture;
import com.hivemq.extension.sdk.api.annotations.NotNull;

import app.guice.annotations.WorkerExecutor;
import app.runtime.ThrowableHelper;

import callback.ResponseClassCallback;

import cluster3.IsNodeConnectedRequest;
import cluster3.LeaveReplicationInProgressRequest;

import cluster5.ClusterMessenger;

import config2.ConfigReader;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

import javax.inject.Inject;
import javax.inject.Singleton;

import bucket.BucketRegistry;

import com.hivemq.extension.sdk.api.annotations.Nullable;

import qualifiers.ClusterQualifier;

@Singleton
public class LeaveReplicationService {

    @NotNull
    private final ClusterMessenger sender;

    @NotNull
    private final ListeningScheduledExecutorService scheduler;

    @NotNull
    private final ClusterStore versionChecker;

    @NotNull
    private final BucketRegistry clusterNodes;

    /**
     * Nodes flagged as leaving. Copy-on-write lists allow reads from callback threads while other
     * threads add or remove entries.
     */
    private final List<String> leavingNodes = new CopyOnWriteArrayList<>();
    /**
     * Nodes whose leave replication has not completed. List.remove drops one occurrence, so
     * marking the same node twice leaves one entry after a single completion and keeps
     * hasPendingLeaves true.
     */
    private final List<String> pendingNodes = new CopyOnWriteArrayList<>();

    private final int retryIntervalMs;

    @Inject
    public LeaveReplicationService(
            @NotNull final ClusterMessenger sender,
            @NotNull @WorkerExecutor final ListeningScheduledExecutorService scheduler,
            @NotNull final ConfigReader configService,
            @NotNull final ClusterStore versionChecker,
            @NotNull @ClusterQualifier final BucketRegistry clusterNodes) {
        this.sender = sender;
        this.scheduler = scheduler;
        this.versionChecker = versionChecker;
        this.clusterNodes = clusterNodes;
        // Delay in milliseconds shared by both polling loops before each retry.
        retryIntervalMs = configService.getInt("cluster.retry_interval.leave_replication_finished");
    }

    public boolean hasPendingLeaves() {
        return !pendingNodes.isEmpty();
    }

    public boolean isLeaving(@NotNull String nodeToRemove) {
        return leavingNodes.contains(nodeToRemove);
    }

    public void markLeaving(@NotNull final String nodeToRemove) {
        pendingNodes.add(nodeToRemove);
        leavingNodes.add(nodeToRemove);
    }

    public void unmarkLeaving(@NotNull final String nodeToRemove) {
        leavingNodes.remove(nodeToRemove);
    }

    /**
     * Waits for removed node to disconnect, then triggers waiting for leave replication to finish
     *
     * @param nodeToRemove    node to remove
     * @return succeeds when the leave replication is finished on all other nodes
     */
    @NotNull
    public ListenableFuture<Void> leaveReplication(@NotNull final String nodeToRemove) {
        // wait for the node to be disconnected on all other nodes
        final ImmutableList.Builder<ListenableFuture<Void>> builder = ImmutableList.builder();

        // The node list is read once per call, so nodes that join later are not waited for. With
        // an empty registry the combined future completes at once.
        for (final String targetNode : clusterNodes.getNodes()) {
            final ListenableFuture<Void> future =
                    Futures.transformAsync(versionChecker.checkVersion(targetNode, "4.5.3"),
                            version -> {
                                // A null or negative result from the version check skips any
                                // waiting for that target, and its chain counts as done
                                // immediately.
                                if (version == null || version < 0) {
                                    return Futures.immediateFuture(null);
                                } else {
                                    final ListenableFuture<Void> disconnectedFuture =
                                            waitForDisconnected(targetNode, nodeToRemove);
                                    // The in-progress polling starts only after the disconnect
                                    // polling has completed its future.
                                    return Futures.transformAsync(disconnectedFuture,
                                            ignore -> waitForConnected(targetNode, nodeToRemove),
                                            MoreExecutors.directExecutor());
                                }
                            }, MoreExecutors.directExecutor());
            builder.add(future);
        }

        // allAsList fails as soon as any chain fails. In that case the transform below is skipped
        // and the node stays in pendingNodes. The polling loops always complete normally, so such
        // a failure can only come from the version check.
        final ListenableFuture<List<Void>> allReplicationsFinished = Futures.allAsList(builder.build());
        return Futures.transform(allReplicationsFinished, result -> {
            pendingNodes.remove(nodeToRemove);
            return null;
        }, MoreExecutors.directExecutor());
    }

    @NotNull
    private ListenableFuture<Void> waitForDisconnected(@NotNull final String targetNode,
                                                       @NotNull final String nodeToLeave) {
        // One SettableFuture is threaded through every retry, so the caller's future is set
        // exactly once, by whichever attempt ends the loop.
        final SettableFuture<Void> disconnectedFuture = SettableFuture.create();
        checkDisconnected(targetNode, nodeToLeave, disconnectedFuture);
        return disconnectedFuture;
    }

    private void checkDisconnected(@NotNull final String targetNode,
                                   @NotNull final String nodeToLeave,
                                   @NotNull final SettableFuture<Void> sufficientReplication) {
        final ListenableFuture<Boolean> isDisconnectedFuture = sender
                .sendRequestAsyncWithExecutor(new IsNodeConnectedRequest(nodeToLeave), targetNode, Boolean.class, scheduler)
                .submit(new ResponseClassCallback<>(Boolean.class));

        Futures.addCallback(isDisconnectedFuture, new FutureCallback<Boolean>() {
            @Override
            public void onSuccess(@Nullable final Boolean isConnected) {
                // A null reply is treated like false and ends the wait.
                if (isConnected != null && isConnected) {
                    // When the target still reports the node as connected, the wait ends if the
                    // registry still lists the node. Otherwise the request is sent again after
                    // retryIntervalMs.
                    final boolean isStillInCluster = clusterNodes.getNodes().contains(nodeToLeave);
                    if (isStillInCluster) {
                        sufficientReplication.set(null);
                    } else {
                        // wait until node has been disconnected
                        scheduler.schedule(() -> {
                            checkDisconnected(targetNode, nodeToLeave, sufficientReplication);
                        }, retryIntervalMs, TimeUnit.MILLISECONDS);
                    }
                } else {
                    sufficientReplication.set(null);
                }
            }

            @Override
            public void onFailure(@NotNull final Throwable t) {
                // A failed request ends the wait normally instead of failing the chain, so one
                // unreachable target cannot block the combined future. The error is only logged.
                sufficientReplication.set(null);
                ThrowableHelper.logError("Exception while checking if node is disconnected", t);
            }
        }, MoreExecutors.directExecutor());
    }

    @NotNull
    private ListenableFuture<Void> waitForConnected(@NotNull final String targetNode,
                                                    @NotNull final String nodeToLeave) {
        final SettableFuture<Void> future = SettableFuture.create();
        checkConnected(targetNode, nodeToLeave, future);
        return future;
    }

    private void checkConnected(@NotNull final String targetNode,
                                @NotNull final String nodeToLeave,
                                @NotNull final SettableFuture<Void> sufficientReplication) {
        // The reply says whether the target is still replicating data for the leaving node.
        final ListenableFuture<Boolean> isLeaveReplicationInProgressFuture = sender
                .sendRequestAsyncWithExecutor(new LeaveReplicationInProgressRequest(nodeToLeave), targetNode, Boolean.class, scheduler)
                .submit(new ResponseClassCallback<>(Boolean.class));

        Futures.addCallback(isLeaveReplicationInProgressFuture, new FutureCallback<Boolean>() {
            @Override
            public void onSuccess(@Nullable final Boolean isConnected) {
                // There is no retry limit: polling repeats until a false or null reply, or until
                // the request fails.
                if (isConnected != null && isConnected) {
                    // wait until no more data is replicated
                    scheduler.schedule(() -> {
                        checkConnected(targetNode, nodeToLeave, sufficientReplication);
                    }, retryIntervalMs, TimeUnit.MILLISECONDS);
                } else {
                    sufficientReplication.set(null);
                }
            }

            @Override
            public void onFailure(@NotNull final Throwable t) {
                // As in the disconnect check, a failure completes the future normally and is only
                // logged.
                sufficientReplication.set(null);
                ThrowableHelper.logError("Exception while checking if node is disconnected", t);
            }
        }, MoreExecutors.directExecutor());
    }
}
