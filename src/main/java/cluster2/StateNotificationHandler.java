/*
 * Applies a cluster state notification from another node by passing it to ClusterManager2.publish.
 * The reply waits for the returned future: an empty reply on success and FAILED on failure. An
 * exception thrown while publishing or registering the callback is caught and also answered with
 * FAILED.
 */
package cluster2;

import handler.RequestHandler;

import cluster3.ClusterStateNotification;

import cluster4.ClusterManager2;

import responses.ResponseCallback;
import responses.ResponseStatus;

import app.runtime.ThrowableHelper;

import com.google.common.base.Preconditions;
import com.google.common.util.concurrent.FutureCallback;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.MoreExecutors;
import com.hivemq.bootstrap.ioc.lazysingleton.LazySingleton;
import com.hivemq.extension.sdk.api.annotations.NotNull;
import com.hivemq.extension.sdk.api.annotations.Nullable;

import javax.inject.Inject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Request handler for {@link ClusterStateNotification}s.
 */
@LazySingleton
public class StateNotificationHandler implements RequestHandler<ClusterStateNotification> {

    private static final Logger logger = LoggerFactory.getLogger(StateNotificationHandler.class);

    private final @NotNull ClusterManager2 stateQuery;

    @Inject
    StateNotificationHandler(final ClusterManager2 stateQuery) {
        this.stateQuery = stateQuery;
    }

    @Override
    public void handle(final @NotNull ClusterStateNotification payload, final @NotNull ResponseCallback sender,
                       final @NotNull String senderId) {
        // Null arguments throw before the try block, so they get no FAILED reply.
        Preconditions.checkNotNull(payload, "Request must not be null");
        Preconditions.checkNotNull(sender, "Response must not be null");
        Preconditions.checkNotNull(senderId, "Sender must not be null");

        logger.trace("Received {} notification, for {}, from {}.", payload.getClusterState(), payload.getNodeId(),
                senderId);
        try {
            // The notified state is applied to this node's view of the cluster. The reply waits
            // for that future.
            Futures.addCallback(stateQuery.publish(payload),
                    new FutureCallback<Void>() {
                        @Override
                        public void onSuccess(@Nullable final Void nothing) {
                            sender.reply();
                        }

                        @Override
                        public void onFailure(final Throwable throwable) {
                            // The FAILED reply goes out before the error is logged.
                            sender.reply(ResponseStatus.FAILED);
                            ThrowableHelper.logError("Exception in state notification receiver", throwable);
                        }
                    }, MoreExecutors.directExecutor());
        } catch (final Exception e) {
            // This covers exceptions thrown synchronously by publish or addCallback, not failures
            // of the future itself.
            logger.error("Exception in state notification receiver", e);
            sender.reply(ResponseStatus.FAILED);
        }
    }
}
