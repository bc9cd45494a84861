/*
 * Answers a size query for a client by reading the size synchronously from the persistence layer
 * and replying with it wrapped in an IntValueHolder. It works alone, with no base class and no
 * futures. Example: a size of 0 for the requested client is sent back as an IntValueHolder holding
 * 0.
 */
package app.handler;

import com.hivemq.extension.sdk.api.annotations.NotNull;

import javax.inject.Inject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import handler.RequestHandler;
import clientqueue.AsyncPersistence;
import replication.queue.IntValueHolder;
import replication.queue.SharedSizeCollectRequest;
import responses.ResponseCallback;

public class SharedSizeCollectReceiver implements RequestHandler<SharedSizeCollectRequest> {

    private static final Logger logger = LoggerFactory.getLogger(SharedSizeCollectReceiver.class);

    @NotNull
    private final AsyncPersistence sizeService;

    @Inject
    public SharedSizeCollectReceiver(
            @NotNull final AsyncPersistence sizeService) {
        this.sizeService = sizeService;
    }

    @Override
    public void handle(
            @NotNull final SharedSizeCollectRequest request,
            @NotNull final ResponseCallback callback,
            @NotNull final String nodeId) {
        if (logger.isTraceEnabled()) {
            logger.trace("Received SharedSizeCollectRequest sent by {}.", nodeId);
        }

        // getSize returns a plain int, so the reply goes out on the handling thread with no
        // asynchronous step.
        final int size = sizeService.getSize(request.getClientId());
        callback.reply(new IntValueHolder(size));
    }
}
