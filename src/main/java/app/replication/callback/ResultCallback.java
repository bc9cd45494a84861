/*
 * Replicates pages of client packet ids to the node named by subscriberId, one page per call.
 * processCursor wraps the page in an IxveNiaReplicateAllRequest and ties doneFuture to the reply.
 * It then either ends the iteration at the END cursor state or, unless the reply is STOP, asks the
 * BulkPersistenceLoader for the next page through restoreIxveNia. As a raw FutureCallback,
 * onSuccess routes each delivered ResultHolder to processCursor, and onFailure fails endFuture.
 */
package app.replication.callback;

import callback.IterationAction;

import callback.StopIterationCallback;

import cluster4.BulkPersistenceLoader;

import cluster4.ResultHolder;

import cluster5.ClusterMessenger;

import app.futures.ConsumerCallback;

import app.flow.ClientPacketIds;

import filestore.ChangeQueue;

import ixvenia.IxveNiaReplicateAllRequest;

import com.google.common.collect.ImmutableSet;
import com.google.common.util.concurrent.FutureCallback;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.ListeningExecutorService;
import com.google.common.util.concurrent.MoreExecutors;
import com.google.common.util.concurrent.SettableFuture;
import com.hivemq.extension.sdk.api.annotations.NotNull;

public class ResultCallback implements FutureCallback {
    @NotNull
    private final String subscriberId;
    @NotNull
    private final SettableFuture<Void> endFuture;
    @NotNull
    private final SettableFuture<Void> doneFuture;
    @NotNull
    private final ClusterMessenger dispatcher;
    @NotNull
    private final BulkPersistenceLoader pageSender;
    @NotNull
    private final ListeningExecutorService executor;

    public ResultCallback(
            @NotNull String subscriberId,
            @NotNull SettableFuture<Void> endFuture,
            @NotNull SettableFuture<Void> doneFuture,
            @NotNull ClusterMessenger dispatcher,
            @NotNull BulkPersistenceLoader pageSender,
            @NotNull ListeningExecutorService executor) {

        this.subscriberId = subscriberId;
        this.endFuture = endFuture;
        this.doneFuture = doneFuture;
        this.dispatcher = dispatcher;
        this.pageSender = pageSender;
        this.executor = executor;
    }

    public void processCursor(ResultHolder<ImmutableSet<ClientPacketIds>> resultHolder) {
        // The request is built before the key check, so it is discarded when the node is unknown.
        final IxveNiaReplicateAllRequest request = new IxveNiaReplicateAllRequest(resultHolder.getValue());

        // An unknown node ends both futures normally and nothing is sent.
        if (!dispatcher.hasKey(subscriberId)) {
            doneFuture.set(null);
            endFuture.set(null);
            return;
        }

        final ListenableFuture<IterationAction> responseFuture =
                dispatcher.sendRequestAsyncWithExecutor(request, subscriberId, IterationAction.class, executor)
                        .handle(new StopIterationCallback());

        // doneFuture follows the reply: it completes with null on success and fails if the send
        // fails.
        doneFuture.setFuture(Futures.transform(responseFuture, ignored -> null, MoreExecutors.directExecutor()));

        if (resultHolder.getQueue().getState() == ChangeQueue.CursorState.END){
            // On the last page endFuture also mirrors the reply, so a failed final send fails the
            // whole iteration.
            endFuture.setFuture(Futures.transform(responseFuture, ignored->null, MoreExecutors.directExecutor()));
        } else {
            // Continue with the next page unless the receiver asked to stop
            Futures.addCallback(
                    responseFuture,
                    new ConsumerCallback<>(endFuture, action -> {
                        // A null action is not STOP, so it continues to the next page, just like
                        // CONTINUE would.
                        if (action != null && action.equals(IterationAction.STOP))
                            endFuture.set(null);
                        else
                            pageSender.restoreIxveNia(subscriberId, endFuture, resultHolder);
                    }),
                    MoreExecutors.directExecutor()
            );
        }
    }

    @Override
    public void onFailure(@NotNull Throwable throwable) {
        // doneFuture is released normally, and only endFuture carries the error.
        endFuture.setException(throwable);
        doneFuture.set(null);
    }

    @Override
    public void onSuccess(Object o) {
        processCursor((ResultHolder)o);
    }
}
