/*
 * Adapts a shared-queue replication wrapper to the injected SharedPublishListHandler. It unwraps
 * the inner request with getDelegate() and forwards it with the callback and sender unchanged,
 * leaving every reply to that handler.
 */
package handler;

import com.hivemq.extension.sdk.api.annotations.NotNull;

import handler.RequestHandler;
import app.handler.SharedPublishListHandler;
import responses.ResponseCallback;
import replication.wrapper.SharedQueueReplicationRequestWrapper;

import javax.inject.Inject;

public class SubscriptionRequestHandler implements RequestHandler<SharedQueueReplicationRequestWrapper> {

    private final @NotNull SharedPublishListHandler subscriptionService;

    @Inject
    SubscriptionRequestHandler(final @NotNull SharedPublishListHandler subscriptionService) {
        this.subscriptionService = subscriptionService;
    }

    @Override
    public void handle(@NotNull final SharedQueueReplicationRequestWrapper replicationMessage, final @NotNull ResponseCallback callback, final @NotNull String sender) {
        // Nothing is checked or logged here; the forward is synchronous and returns as soon as the
        // handler's handle returns.
        subscriptionService.handle(replicationMessage.getDelegate(), callback, sender);
    }
}
