/*
 * Adapts a shared-subscription-list wrapper to the injected PublishListRequestHandler. It unwraps
 * the inner request and passes it, with the callback and sender, straight through, so all reply
 * logic lives in that handler.
 */
package handler;

import com.hivemq.extension.sdk.api.annotations.NotNull;

import handler.RequestHandler;
import app.handler.PublishListRequestHandler;
import responses.ResponseCallback;
import replication.wrapper.SharedSubscriptionListRequestWrapper;

import javax.inject.Inject;

public class SessionRequestHandler implements RequestHandler<SharedSubscriptionListRequestWrapper> {

    private final @NotNull PublishListRequestHandler sessionService;

    @Inject
    SessionRequestHandler(final @NotNull PublishListRequestHandler sessionService) {
        this.sessionService = sessionService;
    }

    @Override
    public void handle(@NotNull final SharedSubscriptionListRequestWrapper replicationMessage, final @NotNull ResponseCallback callback, final @NotNull String sender) {
        // No checks or logging happen here; the call is synchronous and returns when the handler's
        // handle returns.
        sessionService.handle(replicationMessage.getDelegate(), callback, sender);
    }
}
