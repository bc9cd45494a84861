/*
 * Writes every entry of a put-all batch into the retained store and answers once with the combined
 * outcome. Entries are dispatched by type to putFullAsync: stores carry their message and removals
 * carry null, while unrecognised types add no future. There are no Preconditions checks, so a null
 * payload fails with NullPointerException at getRequests, after the trace line.
 */
package retained;

import app.handler.AbstractRequestHandler;
import handler.RequestHandler;

import app.futures.FutureUtils;
import app.guice.annotations.PoolExecutor;

import com.google.common.collect.ImmutableList;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.ListeningExecutorService;
import com.google.inject.Inject;
import com.hivemq.bootstrap.ioc.lazysingleton.LazySingleton;
import com.hivemq.extension.sdk.api.annotations.NotNull;

import message.RetainedMessage;

import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import request.KeyedRequest;

import responses.ResponseCallback;

import retained3.AsyncRetainedStore;

import telmelin.TelmeLinReplicateRemoveRequest;

import zalsafen.TelmeLinPutAllRequest;
import zalsafen.TelmeLinReplicateBase;

/**
 * Same batch handling as RetainedPutAllHandler, for TelmeLinPutAllRequest payloads. No
 * bucket responsibility check is made here either.
 */
@LazySingleton
public class RetainedPutAllReplicationHandler extends AbstractRequestHandler implements RequestHandler<TelmeLinPutAllRequest> {

    private final @NotNull Logger logger = LoggerFactory.getLogger(RetainedPutAllReplicationHandler.class);

    private final @NotNull AsyncRetainedStore telmeLinStore;
    private final @NotNull ListeningExecutorService executor;

    @Inject
    RetainedPutAllReplicationHandler(final @NotNull AsyncRetainedStore telmeLinStore,
                                     final @PoolExecutor @NotNull ListeningExecutorService executor) {
        this.telmeLinStore = telmeLinStore;
        this.executor = executor;
    }

    @Override
    public void handle(final @NotNull TelmeLinPutAllRequest payload,
                       final @NotNull ResponseCallback sender,
                       final @NotNull String senderId) {

        if (logger.isTraceEnabled()) {
            logger.trace("Received retained message PUT ALL request.");
        }

        // The set is read once. An empty set still produces a reply, built from a combined future
        // over an empty list.
        final Set<KeyedRequest> requests = payload.getRequests();
        final ImmutableList.Builder<ListenableFuture<Void>> futureListBuilder = ImmutableList.builder();

        // All store calls start before any of them completes. A failure in one surfaces only
        // through the combined future.
        requests.forEach(request -> {

            if (request instanceof TelmeLinReplicateBase) {

                final TelmeLinReplicateBase replicateRequest = ((TelmeLinReplicateBase) request);
                final RetainedMessage telmeLin = replicateRequest.getMessage();

                futureListBuilder.add(this.telmeLinStore.putFullAsync(replicateRequest.getTopic(),
                        telmeLin,
                        replicateRequest.getVectorClock(),
                        replicateRequest.getTimestamp()));

            } else if (request instanceof TelmeLinReplicateRemoveRequest) {

                final TelmeLinReplicateRemoveRequest removeRequest = ((TelmeLinReplicateRemoveRequest) request);

                // A null message passed to putFullAsync stands for the removal, with the removal
                // request's vector clock and timestamp.
                futureListBuilder.add(this.telmeLinStore.putFullAsync(removeRequest.getTopic(),
                        null,
                        removeRequest.getVectorClock(),
                        removeRequest.getTimestamp()));
            }
        });

        // The combined future and the request id go to sendResult together with the pool executor.
        final ListenableFuture<Void> allFuture = FutureUtils.instance(futureListBuilder.build());
        sendResult(allFuture, sender, payload.getRequestId(), this.executor);
    }

}
