/*
 * Adapts a shared-publish-available wrapper to the injected PublishRequestHandler by unwrapping
 * the inner request and forwarding it with the callback and sender unchanged, so all replying
 * happens in that handler.
 */
package handler;

import com.hivemq.extension.sdk.api.annotations.NotNull;

import handler.RequestHandler;
import app.handler.PublishRequestHandler;
import responses.ResponseCallback;
import replication.wrapper.SharedPublishAvailableRequestWrapper;

import javax.inject.Inject;

public class SharedSubscriptionRequestHandler implements RequestHandler<SharedPublishAvailableRequestWrapper> {

    /**
     * This is the PublishRequestHandler imported from app.handler, not
     * handler.PublishRequestHandler in this package.
     */
    private final @NotNull PublishRequestHandler subscriptionService;

    @Inject
    SharedSubscriptionRequestHandler(final @NotNull PublishRequestHandler subscriptionService) {
        this.subscriptionService = subscriptionService;
    }

    @Override
    public void handle(@NotNull final SharedPublishAvailableRequestWrapper replicationMessage, final @NotNull ResponseCallback callback, final @NotNull String sender) {
        // Forwards synchronously with no checks of its own; this method returns when the handler's
        // handle returns.
        subscriptionService.handle(replicationMessage.getDelegate(), callback, sender);
    }
}
