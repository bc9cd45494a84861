package handler;

import com.hivemq.extension.sdk.api.annotations.NotNull;

import handler.RequestHandler;
import processing.PublishAvailableHandler;
import responses.ResponseCallback;
import replication.wrapper.SharedPublishAvailableRequestWrapper;

import javax.inject.Inject;

/**
 * Forwards the wrapped request to publishShared. This handler does no checks and sends no reply
 * itself; that service receives the callback.
 */
public class SharedSubscriptionRequestHandler implements RequestHandler<SharedPublishAvailableRequestWrapper> {

    private final @NotNull PublishAvailableHandler subscriptionService;

    @Inject
    SharedSubscriptionRequestHandler(final @NotNull PublishAvailableHandler subscriptionService) {
        this.subscriptionService = subscriptionService;
    }

    @Override
    public void handle(@NotNull final SharedPublishAvailableRequestWrapper replicationMessage, final @NotNull ResponseCallback callback, final @NotNull String sender) {
        subscriptionService.publishShared(replicationMessage.getDelegate(), callback, sender);
    }
}
