/*
 * Handles a replicated "put all" request for client queues. For each subscription group in the
 * request it asks the queued-message store to build a queue item from the group's client id,
 * persistent flag, subscriptions, shared group and enabled flag, keeping request order. The built
 * list is wrapped in an already-completed future and handed to the superclass's respondAsync
 * together with the request type and the injected pool executor.
 */
package handler;

import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.google.common.util.concurrent.ListeningExecutorService;
import com.google.inject.Inject;
import com.hivemq.extension.sdk.api.annotations.NotNull;

import app.guice.annotations.PoolExecutor;
import app.handler.AbstractRequestHandler;
import handler.RequestHandler;
import clientqueue.QueuedMessageStore;
import clientqueue.SubscriptionGroup;
import app.futures.FutureUtils;
import responses.ResponseCallback;
import app.request.handlers.ClientSessionPutAllHandler;
import replication.wrapper.QueueReplicateAllRequest;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ClientQueuePutAllRequestHandler extends AbstractRequestHandler implements RequestHandler<QueueReplicateAllRequest> {
    private static @NotNull final Logger logger = LoggerFactory.getLogger(ClientSessionPutAllHandler.class);

    private final @NotNull QueuedMessageStore clientQueue;
    private final @NotNull ListeningExecutorService executorService;

    @Inject
    ClientQueuePutAllRequestHandler(final @NotNull QueuedMessageStore delegate, final @NotNull @PoolExecutor ListeningExecutorService executorService) {
        super();
        this.clientQueue = delegate;
        this.executorService = executorService;
    }

    @Override
    public void handle(@NotNull final QueueReplicateAllRequest request, final @NotNull ResponseCallback callback, final @NotNull String sender) {
        // Each argument is checked before any logging or store work, so a null fails at once with
        // NullPointerException carrying the given message.
        Preconditions.checkNotNull(request, "Request must not be null");
        Preconditions.checkNotNull(callback, "Response must not be null");
        Preconditions.checkNotNull(sender, "Sender must not be null");

        if(logger.isTraceEnabled()) {
            logger.trace("Received client queue put all request from node {}.", sender);
        }

        // Items are built synchronously on the calling thread; a request with no items still
        // produces a reply, carrying an empty list.
        final ImmutableList.Builder itemsBld = ImmutableList.builder();
        for(final SubscriptionGroup item : request.getItems()) {
            itemsBld.add(clientQueue.buildQueueItem(item.getClientId(), item.isPersistent(),
                item.getSubscriptions(), item.getSharedGroup(), item.isEnabled()));
        }

        // The list is complete before respondAsync is called, so the completed future only adapts
        // it to the future-based reply path.
        respondAsync(FutureUtils.completed(itemsBld.build()), callback, request.getRequestType(), executorService);
    }
}
