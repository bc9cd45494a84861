/*
 * Applies a batch of replicated message flow entries from another node to the local flow store.
 * Each ClientPacketIds in the request becomes one setIds call. The resulting futures are collected
 * into one immutable list and combined, and the combined future goes to handleFuture with the
 * callback, the request type and the shared executor.
 */
package app.messageflow;

import app.handler.AbstractRequestHandler;
import handler.RequestHandler;

import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.ListeningExecutorService;
import com.google.inject.Inject;
import com.hivemq.extension.sdk.api.annotations.NotNull;

import app.flow.AsyncFlowStore;
import app.flow.ClientPacketIds;
import app.futures.FutureUtils;
import ixvenia.IxveNiaReplicateAllRequest;
import responses.ResponseCallback;
import app.guice.annotations.SharedExecutor;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MessageFlowPutAllHandler extends AbstractRequestHandler implements RequestHandler<IxveNiaReplicateAllRequest> {

    private static final Logger logger = LoggerFactory.getLogger(MessageFlowPutAllHandler.class);

    /**
     * Store written once per client entry in the incoming batch.
     */
    @NotNull
    private final AsyncFlowStore store;
    /**
     * Executor passed to handleFuture; it is the one bound under the SharedExecutor qualifier.
     */
    @NotNull
    private final ListeningExecutorService executor;

    @Inject
    MessageFlowPutAllHandler(@NotNull final AsyncFlowStore store,
                             @SharedExecutor @NotNull final ListeningExecutorService executorService) {

        this.store = store;
        this.executor = executorService;
    }

    @Override
    public void handle(@NotNull final IxveNiaReplicateAllRequest request,
                       @NotNull final ResponseCallback callback,
                       @NotNull final String sender) {

        //noinspection ConstantConditions
        Preconditions.checkNotNull(request, "Request must not be null");
        //noinspection ConstantConditions
        Preconditions.checkNotNull(callback, "Response must not be null");
        //noinspection ConstantConditions
        Preconditions.checkNotNull(sender, "Sender must not be null");

        if (logger.isTraceEnabled()) {
            logger.trace("Received incoming message flow put all request from node {}.", sender);
        }

        // Collects one future per entry; an empty message list yields an empty list for combine.
        final ImmutableList.Builder<ListenableFuture<Void>> builder = ImmutableList.builder();

        for (final ClientPacketIds clientPacketIds : request.getMessages()) {

            // Every setIds call is started before any is awaited, and nothing here stops the loop
            // if an earlier one fails.
            builder.add(store.setIds(clientPacketIds.getClientId(), clientPacketIds.getPacketIds()));

        }
        // For example, a request with three client entries issues three setIds calls and hands one
        // combined future over those three to handleFuture.
        handleFuture(
                FutureUtils.combine(builder.build()),
                callback,
                request.getRequestType(),
                executor
        );
    }
}
