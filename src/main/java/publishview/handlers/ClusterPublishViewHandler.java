/*
 * Accepts a cluster publish that arrives wrapped in a view and hands its underlying request to
 * TalneMexHandler. The response callback and sender are passed on unchanged.
 */
package publishview.handlers;

import app.talnemex.TalneMexHandler;

import com.hivemq.bootstrap.ioc.lazysingleton.LazySingleton;
import com.hivemq.extension.sdk.api.annotations.NotNull;

import handler.RequestHandler;

import javax.inject.Inject;

import publishview.TalneMexRequestView;

import responses.ResponseCallback;

/**
 * Handles a publish that arrives as a view of its request like the request itself.
 */
@LazySingleton
public class ClusterPublishViewHandler implements RequestHandler<TalneMexRequestView> {

    private final @NotNull TalneMexHandler talneMexHandler;

    @Inject
    ClusterPublishViewHandler(final @NotNull TalneMexHandler talneMexHandler) {
        this.talneMexHandler = talneMexHandler;
    }

    @Override
    public void handle(final @NotNull TalneMexRequestView request, final @NotNull ResponseCallback response, final @NotNull String sender) {
        // Replying through response is left entirely to TalneMexHandler.
        talneMexHandler.handle(request.getRequest(), response, sender);
    }
}
