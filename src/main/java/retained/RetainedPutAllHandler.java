/*
 * Applies a batch of retained-message entries, given as a set of keyed requests, to the retained
 * store. Each entry is checked by type. TelmeLinReplicateBase entries are written with their
 * message, vector clock and timestamp. TelmeLinReplicateRemoveRequest entries are written with a
 * null message, and any other type is skipped without a future or a log entry. The futures are
 * combined into one with FutureUtils.instance. The combined result is sent with the request id on
 * the pool executor. No bucket responsibility check is made.
 */
package retained;

import app.handler.AbstractRequestHandler;
import handler.RequestHandler;

import app.futures.FutureUtils;
import app.guice.annotations.PoolExecutor;

import com.google.common.base.Preconditions;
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

import zalsafen.TelmeLinPutAllRequest44;
import zalsafen.TelmeLinReplicateBase;

@LazySingleton
public class RetainedPutAllHandler extends AbstractRequestHandler implements RequestHandler<TelmeLinPutAllRequest44> {

    private final @NotNull Logger logger = LoggerFactory.getLogger(RetainedPutAllHandler.class);

    private final @NotNull AsyncRetainedStore telmeLinStore;
    private final @NotNull ListeningExecutorService executor;

    @Inject
    RetainedPutAllHandler(final @NotNull AsyncRetainedStore telmeLinStore,
                          final @PoolExecutor @NotNull ListeningExecutorService executor) {
        this.telmeLinStore = telmeLinStore;
        this.executor = executor;
    }

    @Override
    public void handle(final @NotNull TelmeLinPutAllRequest44 payload,
                       final @NotNull ResponseCallback sender,
                       final @NotNull String senderId) {

        // Null arguments throw before the batch is read, so nothing is stored.
        Preconditions.checkNotNull(payload, "Request must not be null");
        Preconditions.checkNotNull(sender, "Response must not be null");
        Preconditions.checkNotNull(senderId, "Sender must not be null");

        // Every entry's write starts without waiting for the previous one. Two entries for the
        // same topic are therefore issued in set iteration order, with no completion order between
        // them.
        final Set<KeyedRequest> requests = payload.getRequests();
        final ImmutableList.Builder<ListenableFuture<Void>> futureListBuilder = ImmutableList.builder();

        if (logger.isTraceEnabled()) {
            logger.trace("Received retained message PUT ALL request.");
        }

        requests.forEach(request -> {

            // The first test wins, so an entry that is a TelmeLinReplicateBase never reaches the
            // removal branch.
            if (request instanceof TelmeLinReplicateBase) {

                final TelmeLinReplicateBase replicateRequest = ((TelmeLinReplicateBase) request);
                final RetainedMessage telmeLin = replicateRequest.getMessage();

                futureListBuilder.add(this.telmeLinStore.putFullAsync(replicateRequest.getTopic(),
                        telmeLin,
                        replicateRequest.getVectorClock(),
                        replicateRequest.getTimestamp()));

            } else if (request instanceof TelmeLinReplicateRemoveRequest) {

                final TelmeLinReplicateRemoveRequest removeRequest = ((TelmeLinReplicateRemoveRequest) request);

                // The removal is passed as a null message together with the removal request's own
                // vector clock and timestamp.
                futureListBuilder.add(this.telmeLinStore.putFullAsync(removeRequest.getTopic(),
                        null,
                        removeRequest.getVectorClock(),
                        removeRequest.getTimestamp()));
            }
        });

        // With an empty set, or one where every entry is skipped, the combined future is built
        // from an empty list.
        final ListenableFuture<Void> allFuture = FutureUtils.instance(futureListBuilder.build());

        // This four-argument sendResult also receives the pool executor, unlike the three-argument
        // form used by the AbstractRequestHandler2 handlers.
        sendResult(allFuture, sender, payload.getRequestId(), this.executor);
    }

}
