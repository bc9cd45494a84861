/*
 * Accepts a batched publish that arrives wrapped in a view, unwraps the underlying request and
 * passes it to PublishBatchHandler. The response callback and sender are passed on unchanged, so
 * the batch handler produces the reply.
 */
package publishview.handlers;

import app.talnemex.PublishBatchHandler;

import com.hivemq.bootstrap.ioc.lazysingleton.LazySingleton;
import com.hivemq.extension.sdk.api.annotations.NotNull;

import handler.RequestHandler;

import javax.inject.Inject;

import publishview.BatchedPublishRequestView;

import responses.ResponseCallback;

/**
 * Handles a batch of publishes that arrives as a view of its request like the request itself.
 */
@LazySingleton
public class BatchedPublishViewHandler implements RequestHandler<BatchedPublishRequestView> {

    private final @NotNull PublishBatchHandler publishBatchHandler;

    @Inject
    BatchedPublishViewHandler(final @NotNull PublishBatchHandler publishBatchHandler) {
        this.publishBatchHandler = publishBatchHandler;
    }

    @Override
    public void handle(final @NotNull BatchedPublishRequestView request, final @NotNull ResponseCallback response, final @NotNull String sender) {
        // Delegation is the only work done here; nothing runs after it returns.
        publishBatchHandler.handle(request.getRequest(), response, sender);
    }
}
