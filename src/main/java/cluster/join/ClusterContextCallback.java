/*
 * Continues a node's join after that node's cluster context has arrived. onSuccess hands the
 * result map to onContextReceived. That method runs the sanity check, records the sender's version
 * and broadcasts a NodeInformationRequest to all nodes. When the broadcast succeeds it sets the
 * sender's state conditionally and either forwards the message or answers NOT_RESPONSIBLE. Every
 * failure along the way, and a failed sanity check, is answered on the same response callback.
 */
package cluster.join;

import cluster2.NodeStateTransitionHandler;

import cluster3.NodeInformationRequest;

import responses.ResponseCallback;
import responses.ResponseStatus;

import cluster4.ClusterManager;
import cluster4.ClusterManager2;
import cluster4.ClusterNodeState;
import cluster4.ClusterStore;
import cluster4.Condition;

import cluster5.ClusterMessenger;

import results.LocalResult;

import com.google.common.annotations.VisibleForTesting;
import com.google.common.collect.ImmutableMap;
import com.google.common.util.concurrent.FutureCallback;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.ListeningExecutorService;
import com.google.common.util.concurrent.MoreExecutors;
import com.hivemq.extension.sdk.api.annotations.NotNull;
import com.hivemq.extension.sdk.api.annotations.Nullable;

import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ClusterContextCallback implements FutureCallback {

    static final Logger log = LoggerFactory.getLogger(ClusterContextCallback.class);

    /**
     * Id of the joining node; it is the key for the version record, the broadcast and the state
     * map.
     */
    final String sender;
    /**
     * State to assign to the sender once node information has been shared.
     */
    final ClusterNodeState nodeInfo;
    final ResponseCallback response;
    private final ClusterStore clusterContextService;
    private final ClusterMessenger requestSender;
    final ClusterManager2 nodeInfoService;
    private final NodeStateTransitionHandler versionChecker;
    final ClusterManager stateService;

    /**
     * Executor passed only to the broadcast in requestNodeInfo.
     */
    private final ListeningExecutorService executor;

    public ClusterContextCallback(
            final String sender,
            final ClusterNodeState nodeInfo,
            final ResponseCallback response,
            final ClusterStore clusterContextService,
            final ClusterMessenger requestSender,
            final ClusterManager2 nodeInfoService,
            final NodeStateTransitionHandler versionChecker,
            final ClusterManager stateService,
            final ListeningExecutorService executor) {

        this.sender = sender;
        this.nodeInfo = nodeInfo;
        this.response = response;
        this.clusterContextService = clusterContextService;
        this.requestSender = requestSender;
        this.nodeInfoService = nodeInfoService;
        this.versionChecker = versionChecker;
        this.stateService = stateService;
        this.executor = executor;
    }

    @Override
    public void onSuccess(@Nullable final Object result) {
        // The cast throws ClassCastException if the future delivers something other than an
        // ImmutableMap.
        onContextReceived((ImmutableMap) result);
    }

    public void onContextReceived(@Nullable final ImmutableMap result) {

        // A null context returns without any reply on the callback.
        if (result == null) {
            return;
        }
        final ImmutableMap context = result;

        if (versionChecker.passesSanityCheck(context)) {

            // The version is read from the context by key and cast to String; a missing entry
            // yields null, which is still recorded and broadcast.
            final String nodeVersion = (String) context.get("hivemq.version");
            clusterContextService.setVersion(sender, nodeVersion);
            final ListenableFuture<Void> future = requestNodeInfo(sender, nodeVersion);
            // The inner callback runs on a direct executor service, so it executes on the thread
            // that completes the broadcast future.
            Futures.addCallback(future, new FutureCallback<Void>() {

                @Override
                public void onSuccess(Void aVoid) {

                    // update the node state only from null, unknown or not joined
                    final boolean updateSuccessful = stateService.setState(sender, nodeInfo, new Condition() {
                        @Override
                        public boolean matches(final Map<String, ClusterNodeState> states) {
                            // For example, a sender currently NOT_JOINED matches and is updated,
                            // while one already in any other listed state makes setState return
                            // false.
                            final ClusterNodeState nodeState = states.get(sender);
                            return nodeState == null || nodeState == ClusterNodeState.UNKNOWN || nodeState == ClusterNodeState.NOT_JOINED;
                        }
                    });

                    if (updateSuccessful) {
                        // Forwarding happens only after the state was written, so the sender's
                        // message goes on with its new state in place.
                        nodeInfoService.forwardMessage(sender, nodeInfo, response);
                    } else {
                        // The state was not updated, so this node does not take the join further
                        // and answers NOT_RESPONSIBLE.
                        response.reply(ResponseStatus.NOT_RESPONSIBLE);
                    }
                }

                @Override
                public void onFailure(final Throwable throwable) {
                    log.warn("Node information request failed.", throwable);
                    // A failed node information broadcast leaves the sender's state unchanged and
                    // answers FAILED.
                    response.reply(ResponseStatus.FAILED);
                }
            }, MoreExecutors.newDirectExecutorService());
        } else {
            // A context that fails the sanity check gets a FAILED reply and nothing is recorded or
            // broadcast.
            response.reply(ResponseStatus.FAILED, null, 2);
        }
    }

    @Override
    public void onFailure(final Throwable throwable) {
        // A failed context request is logged and answered with FAILED, the same status as a failed
        // broadcast.
        log.warn("Cluster context request failed.", throwable);
        response.reply(ResponseStatus.FAILED);
    }

    @VisibleForTesting
    @NotNull
    private ListenableFuture<Void> requestNodeInfo(@NotNull final String sender,
                                                   @NotNull final String nodeVersion) {
        // Sends the version and the sender id to all nodes; the returned future completes as the
        // messenger reports, with LocalResult supplied for the local part.
        return requestSender.sendRequestToAllWithCallback(
                new NodeInformationRequest(nodeVersion, sender),
                Void.class,
                () -> new LocalResult(),
                true,
                null,
                executor
        );
    }
}
