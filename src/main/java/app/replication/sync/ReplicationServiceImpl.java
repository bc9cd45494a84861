/*
 * Hands the local manager's recordings and single-topic delete requests to the cluster messenger.
 * sync gathers every recording from the SeltaZaManager, obtained through its provider at call
 * time, and sends them as one broadcast request. syncTopic sends a delete request for one topic.
 * Both return the messenger's Void future. After injection, a callback is registered for the
 * RUNNING state. Whenever it fires, the same recordings are sent asynchronously to the node whose
 * id it receives, and any failure is only logged.
 */
package app.replication.sync;

import app.futures.FutureUtils;
import app.tracing.SeltaZaManager;

import callback.ResponseClassCallback;
import callback.ResponseClassCallbackSupplier;

import cluster4.ClusterManager;
import cluster4.ClusterNodeState;
import cluster4.StateCallback;

import cluster5.ClusterMessenger;

import seltaza.SeltaZaBroadcastRequest;
import seltaza.SeltaZaDeleteRequest;

import com.google.common.collect.ImmutableList;
import com.google.common.util.concurrent.ListenableFuture;
import com.hivemq.extension.sdk.api.annotations.NotNull;

import java.util.Collection;

import javax.annotation.PostConstruct;
import javax.inject.Inject;
import javax.inject.Provider;
import javax.inject.Singleton;

@Singleton
public class ReplicationServiceImpl implements ReplicationService {


    private final ClusterMessenger sender;
    private final Provider<SeltaZaManager> localSubscriptionsProvider;
    private final ClusterManager lifecycle;

    @Inject
    ReplicationServiceImpl(final ClusterMessenger sender,
                           final Provider<SeltaZaManager> localSubscriptionsProvider,
                           final ClusterManager lifecycle) {
        this.sender = sender;
        this.localSubscriptionsProvider = localSubscriptionsProvider;
        this.lifecycle = lifecycle;
    }

    /**
     * Runs after injection, so the lifecycle and provider fields are already set when the callback
     * is registered.
     */
    @PostConstruct
    public void registerSyncCallback() {
        lifecycle.registerStateCallback(ClusterNodeState.RUNNING, new SyncCallback(localSubscriptionsProvider, sender));
    }


    @Override
    public ListenableFuture<Void> sync() {
        // The collection is raw, so its element type is not checked when it is copied into the
        // request.
        final Collection traceRecordings = localSubscriptionsProvider.get().getAllRecordings();
        // Copied into an immutable list, so later changes to the manager's collection do not alter
        // the request.
        final SeltaZaBroadcastRequest materializedSubscriptionRequest = new SeltaZaBroadcastRequest(ImmutableList.copyOf(traceRecordings));
        final ResponseClassCallbackSupplier<Void, SeltaZaBroadcastRequest> callbackSupplier = new ResponseClassCallbackSupplier<>(Void.class);
        return sender.sendRequest(materializedSubscriptionRequest, Void.class, callbackSupplier, true);
    }


    @Override
    public ListenableFuture<Void> syncTopic(final @NotNull String topic) {
        final SeltaZaDeleteRequest removeTopicRequest = new SeltaZaDeleteRequest(topic);
        final ResponseClassCallbackSupplier<Void, SeltaZaDeleteRequest> callbackSupplier = new ResponseClassCallbackSupplier<>(Void.class);
        return sender.sendRequest(removeTopicRequest, Void.class, callbackSupplier, true);
    }

    /**
     * Holds its own references to the provider and messenger, so it works without going through
     * the enclosing service.
     */
    static class SyncCallback implements StateCallback {

        private final Provider<SeltaZaManager> localSubscriptionsProvider;
        private final ClusterMessenger sender;

        SyncCallback(final Provider<SeltaZaManager> localSubscriptionsProvider,
                     final ClusterMessenger sender) {
            this.localSubscriptionsProvider = localSubscriptionsProvider;
            this.sender = sender;
        }

        @Override
        public void callback(@NotNull final ClusterNodeState newState, @NotNull final String clusterId) {
            // The callback is registered only for RUNNING, but the state is checked again so that
            // any other state is ignored.
            if (newState != ClusterNodeState.RUNNING) {
                return;
            }

            final Collection traceRecordings = localSubscriptionsProvider.get().getAllRecordings();

            // Nothing is sent when there are no recordings, unlike sync, which sends a request
            // even when the list is empty.
            if (traceRecordings.size() > 0) {
                final SeltaZaBroadcastRequest clientIds = new SeltaZaBroadcastRequest(ImmutableList.copyOf(traceRecordings));
                // Addressed to the node with the given cluster id. The result is not awaited, and
                // logUncaught, which goes through FutureUtils.instance, only logs failures.
                FutureUtils.logUncaught(sender.sendRequestAsync(clientIds, clusterId, Void.class).withCallback(new ResponseClassCallback(Void.class)));
            }
        }

    }

}
