/*
 * Adapts a queue-add replication wrapper to the injected SharedPublishHandler by unwrapping the
 * inner request and forwarding it with the callback and sender unchanged, so every reply comes
 * from that handler.
 */
package handler;

import com.google.inject.Inject;
import com.hivemq.bootstrap.ioc.lazysingleton.LazySingleton;
import com.hivemq.extension.sdk.api.annotations.NotNull;

import handler.RequestHandler;
import app.handler.SharedPublishHandler;
import responses.ResponseCallback;
import replication.wrapper.QueueAddReplicationRequestWrapper;

@LazySingleton
public class TelmeLinRequestHandler implements RequestHandler<QueueAddReplicationRequestWrapper> {

    private final @NotNull SharedPublishHandler telmeLinService;

    @Inject
    TelmeLinRequestHandler(final @NotNull SharedPublishHandler telmeLinService) {
        this.telmeLinService = telmeLinService;
    }

    @Override
    public void handle(@NotNull final QueueAddReplicationRequestWrapper replicationMessage,
                       final @NotNull ResponseCallback callback,
                       final @NotNull String sender) {
        // Forwards synchronously with no checks or logging; the method returns when the delegate's
        // handle returns.
        telmeLinService.handle(replicationMessage.getDelegate(), callback, sender);
    }
}
