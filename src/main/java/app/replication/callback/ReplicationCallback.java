/*
 * Drives bucket-by-bucket replication from a ChangeQueue cursor and reports progress through two
 * futures: batchFuture releases whoever waits for the current batch, and resultFuture ends the
 * whole run. processCursor groups the cursor's current set per target with groupByClient, sends
 * the groups with sendGroups, then either finishes or calls replicate, which a subclass uses to
 * load the next bucket. onSuccess accepts a loaded cursor as a raw result and passes it to
 * processCursor. Every path that ends a batch sets batchFuture, failures included.
 */
package app.replication.callback;

import callback.IterationAction;

import filestore.ChangeQueue;

import cluster4.ResultHolder;

import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableSet;
import com.google.common.util.concurrent.FutureCallback;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.MoreExecutors;
import com.google.common.util.concurrent.SettableFuture;
import com.hivemq.extension.sdk.api.annotations.NotNull;

import java.util.List;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class ReplicationCallback<T> implements FutureCallback {

    private static final Logger logger = LoggerFactory.getLogger(ReplicationCallback.class);

    /**
     * Completed normally on the final empty bucket or when every target stopped, and exceptionally
     * when sending a batch fails.
     */
    @NotNull
    final SettableFuture<Void> resultFuture;
    @NotNull
    final SettableFuture<Void> batchFuture;

    protected ReplicationCallback(
            @NotNull final SettableFuture<Void> resultFuture,
            @NotNull final SettableFuture<Void> batchFuture) {

        this.resultFuture = resultFuture;
        this.batchFuture = batchFuture;
    }

    public void processCursor(@NotNull final ResultHolder<ImmutableSet<T>> cursor) {
        Preconditions.checkNotNull(cursor, "Cursor must never be null");
        final ImmutableSet<T> requests = cursor.getValue();
        Preconditions.checkNotNull(requests, "Client queues must never be null");

        // An exhausted cursor with nothing left ends the run; an END cursor that still holds
        // requests is sent first and ends later through the replies.
        if ((cursor.getQueue().getCursorState() == ChangeQueue.CursorState.END) && requests.isEmpty()) {
            batchFuture.set(null);
            resultFuture.set(null);
            return;
        }

        final Map<String, Set<T>> payloads = groupByClient(requests);

        final ListenableFuture<List<IterationAction>> replyFuture = sendGroups(payloads);

        Futures.addCallback(
                replyFuture,
                new FutureCallback<>() {
                    @Override
                    @SuppressWarnings("unchecked")
                    public void onSuccess(@NotNull final List<IterationAction> statusList) {
                        /* the next batch is released in any case */
                        batchFuture.set(null);

                        // allMatch is true on an empty list, so a batch whose requests matched no
                        // target also completes the run, e.g. three requests matching no id give
                        // an empty payload map, an empty reply list and a finished resultFuture.
                        if (statusList.stream().allMatch(status -> status == IterationAction.STOP)) {
                            /* every target asked to stop, so replication is complete */
                            resultFuture.set(null);
                            return;
                        }

                        /* continue with the next bucket of the cursor */
                        replicate(cursor);
                    }

                    @Override
                    public void onFailure(@NotNull final Throwable t) {
                        resultFuture.setException(t);
                        batchFuture.set(null);
                    }
                },
                MoreExecutors.directExecutor());
    }

    @Override
    public void onFailure(@NotNull final Throwable throwable) {
        // Only the exception's class name goes to the error log; the full stack trace is logged at
        // debug level.
        logger.error("Exception occurred during replication: {}", throwable.getClass().getSimpleName());
        logger.debug("Original exception: ", throwable);
        resultFuture.setException(throwable);
        batchFuture.set(null);
    }

    @NotNull
    abstract Map<String, Set<T>> groupByClient(@NotNull Set<T> changes);

    @NotNull
    abstract ListenableFuture<List<IterationAction>> sendGroups(@NotNull Map<String, Set<T>> payloads);

    abstract void replicate(@NotNull ResultHolder<ImmutableSet<T>> cursor);

    @SuppressWarnings("unchecked")
    @Override
    public void onSuccess(@NotNull final Object result) {
        // Precondition: the raw result is a ResultHolder of an ImmutableSet of T; anything else
        // fails here with a ClassCastException.
        processCursor((ResultHolder<ImmutableSet<T>>) result);
    }
}
