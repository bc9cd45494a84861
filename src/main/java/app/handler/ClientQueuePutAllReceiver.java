/*
 * Writes a batch of replicated subscription groups into the local queued-message store and sends
 * the sender one combined outcome. handle starts one asynchronous put per item and collects the
 * returned futures. It merges them with FutureUtils.mergeAll and passes the merged future, the
 * request type and the pool executor to the inherited respond method.
 */
package app.handler;

import com.google.common.collect.ImmutableList;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.ListeningExecutorService;
import com.google.inject.Inject;
import com.hivemq.extension.sdk.api.annotations.NotNull;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import app.handler.AbstractRequestHandler;
import handler.RequestHandler;
import app.futures.FutureUtils;
import app.guice.annotations.PoolExecutor;
import clientqueue.QueuedMessageStore;
import clientqueue.SubscriptionGroup;
import replication.queue.QueueReplicateAllRequest;
import responses.ResponseCallback;

public class ClientQueuePutAllReceiver extends AbstractRequestHandler implements RequestHandler<QueueReplicateAllRequest> {

    @NotNull
    private static final Logger logger = LoggerFactory.getLogger(ClientQueuePutAllReceiver.class);
    @NotNull
    private final QueuedMessageStore clientQueue;
    @NotNull
    private final ListeningExecutorService executor;

    @Inject
    ClientQueuePutAllReceiver(@NotNull final QueuedMessageStore clientQueue,
                              @PoolExecutor
                               @NotNull final ListeningExecutorService executor) {
        this.clientQueue = clientQueue;
        this.executor = executor;
    }

    @Override
    public void handle(
            @NotNull final QueueReplicateAllRequest request,
            @NotNull final ResponseCallback callback,
            @NotNull final String nodeId) {
        if (logger.isTraceEnabled()) {
            logger.trace("Received client queue put all request from node {}.", nodeId);
        }

        // Every put is started here before any of them is awaited, so no write waits for the one
        // before it; the futures stay in the request's item order.
        final ImmutableList.Builder<ListenableFuture<Void>> builder = ImmutableList.builder();
        for (final SubscriptionGroup item : request.getItems()) {
            final ListenableFuture<Void> future = clientQueue.put(item.getClientId(), item.isPersistent(), item.getSubscriptions(),
                    item.getSharedGroup(), item.isEnabled());

            builder.add(future);
        }

        // The sender expects a single answer, so one merged future stands for all puts; an empty
        // item list still reaches respond, as a merge of zero futures.
        final ListenableFuture<Void> future = FutureUtils.mergeAll(builder.build());

        respond(future, callback, request.getRequestType(), executor);
    }


}
