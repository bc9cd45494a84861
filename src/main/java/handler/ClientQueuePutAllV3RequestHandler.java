/*
 * Handles the third form of the replicated client-queue "put all" request, whose items are
 * QueueReplicateAllItem41 values. Each item is wrapped in a SubscriptionGroup, and the store
 * builds one queue item per group from its client id, persistent flag, subscriptions, shared group
 * and enabled flag. The results keep request order and go, as an already-completed future, to
 * respondAsync together with the request type and the pool executor.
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
import items.QueueReplicateAllItem41;
import responses.ResponseCallback;
import app.request.handlers.ClientSessionPutAllHandler;
import replication.wrapper.QueueReplicateAllRequest41;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ClientQueuePutAllV3RequestHandler extends AbstractRequestHandler implements RequestHandler<QueueReplicateAllRequest41> {
    private final static Logger logger = LoggerFactory.getLogger(ClientSessionPutAllHandler.class);

    private final @NotNull QueuedMessageStore clientQueue;
    private final @NotNull ListeningExecutorService executorService;

    @Inject
    ClientQueuePutAllV3RequestHandler(final @NotNull QueuedMessageStore delegate, final @NotNull @PoolExecutor ListeningExecutorService executorService) {
        super();
        this.clientQueue = delegate;
        this.executorService = executorService;
    }

    @Override
    public void handle(@NotNull final QueueReplicateAllRequest41 request, final @NotNull ResponseCallback callback, final @NotNull String sender) {
        // Every argument is checked up front, so a null fails with NullPointerException before
        // anything is logged or built.
        Preconditions.checkNotNull(request, "Request must not be null");
        Preconditions.checkNotNull(callback, "Response must not be null");
        Preconditions.checkNotNull(sender, "Sender must not be null");

        if(logger.isTraceEnabled()) {
            logger.trace("Received client queue put all request from node {}.", sender);
        }

        // The loop runs synchronously on the calling thread; a request without items still
        // answers, with an empty list.
        final ImmutableList.Builder itemsBld = ImmutableList.builder();
        for(final QueueReplicateAllItem41 item : request.getItems()) {
            // The SubscriptionGroup constructor adapts this item form to the accessors the store
            // call expects, keeping the call itself the same as in the other variants.
            final SubscriptionGroup group = new SubscriptionGroup(item);
            itemsBld.add(clientQueue.buildQueueItem(group.getClientId(), group.isPersistent(),
                group.getSubscriptions(), group.getSharedGroup(), group.isEnabled()));
        }

        // Wrapping the finished list in a completed future lets it use the same asynchronous reply
        // path as handlers whose results are still pending.
        respondAsync(FutureUtils.completed(itemsBld.build()), callback, request.getRequestType(), executorService);
    }
}
