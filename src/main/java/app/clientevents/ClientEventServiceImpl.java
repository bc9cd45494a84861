/*
 * Serves queries for one client's events over a time range. After validating arguments, it refuses
 * work while overload protection is active. Otherwise it fetches one page of encoded buckets from
 * the event store and decodes every record in each bucket. Records inside the range go to the
 * caller's callback, and then the next page is requested. This repeats until the callback stops,
 * the store reports no further page, the next page starts after the range end, or an error occurs.
 * One CompletableFuture and one IterationState are shared by all pages of a single iteration.
 */
package app.clientevents;

import com.google.common.base.Preconditions;
import com.hivemq.bootstrap.ioc.lazysingleton.LazySingleton;
import com.hivemq.extension.sdk.api.annotations.NotNull;
import com.hivemq.extension.sdk.api.services.clientevent.ClientEvent;
import com.hivemq.extension.sdk.api.services.clientevent.ClientEventService;
import com.hivemq.extension.sdk.api.services.general.IterationCallback;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executor;

import javax.inject.Inject;

import executor.CallbackExecutor;
import iteration.IterationState;
import app.overload.OverloadProtection;

@LazySingleton
public class ClientEventServiceImpl implements ClientEventService {

    @NotNull private final ClientEventService2 store;
    @NotNull private final CallbackExecutor executor;
    @NotNull private final OverloadProtection overloadProtection;

    @Inject
    public ClientEventServiceImpl(
            @NotNull final ClientEventService2 store,
            @NotNull final CallbackExecutor executor,
            @NotNull final OverloadProtection overloadProtection) {
        this.store = store;
        this.executor = executor;
        this.overloadProtection = overloadProtection;
    }

    @Override
    public @NotNull CompletableFuture<Void> iterateEventsForClient(
            final @NotNull String clientId,
            final long startTimestamp,
            final long endTimestamp,
            final @NotNull IterationCallback<ClientEvent> callback) {
        // Without an explicit executor, page handling and callbacks run on the injected
        // CallbackExecutor.
        return iterateEventsForClient(clientId, startTimestamp, endTimestamp, callback, executor);
    }

    @Override
    public @NotNull CompletableFuture<Void> iterateEventsForClient(
            final @NotNull String clientId,
            final long startTimestamp,
            final long endTimestamp,
            final @NotNull IterationCallback<ClientEvent> callback,
            final @NotNull Executor executor) {

        Preconditions.checkNotNull(clientId, "Client id must not be null.");
        Preconditions.checkNotNull(callback, "Callback must not be null.");
        Preconditions.checkNotNull(executor, "Executor must not be null.");
        // Guava's checkArgument throws IllegalArgumentException; a range whose start equals its
        // end is rejected too.
        Preconditions.checkArgument(startTimestamp >= 0, "The start timestamp must not be negative");
        Preconditions.checkArgument(endTimestamp >= 0, "The end timestamp must not be negative");
        Preconditions.checkArgument(
                startTimestamp < endTimestamp,
                "The start timestamp must be smaller than the end timestamp");

        // Overload is reported through the returned future rather than thrown, and no store query
        // is made.
        if (overloadProtection.isOverloaded()) {
            return CompletableFuture.failedFuture(OverloadProtection.OVERLOAD_EXCEPTION);
        }

        return iterateEventsAsync(clientId, startTimestamp, endTimestamp, callback, executor);
    }

    /**
     * Performs neither the argument checks nor the overload check of iterateEventsForClient, so it
     * relies on its caller for those.
     */
    public @NotNull CompletableFuture<Void> iterateEventsAsync(
            final @NotNull String clientId,
            final long startTimestamp,
            final long endTimestamp,
            final @NotNull IterationCallback<ClientEvent> callback,
            final @NotNull Executor executor) {

        // Completed once: normally when the callback stops or after the last page, exceptionally
        // on a read or callback error.
        final CompletableFuture<Void> future = new CompletableFuture<>();

        iterateEventsPage(
                clientId,
                startTimestamp,
                endTimestamp,
                new IterationState(),
                callback,
                executor,
                future);

        return future;
    }

    private void iterateEventsPage(
            final @NotNull String clientId,
            final long startTimestamp,
            final long endTimestamp,
            final @NotNull IterationState iterationState,
            final @NotNull IterationCallback<ClientEvent> callback,
            final @NotNull Executor executor,
            final @NotNull CompletableFuture<Void> future) {

        // whenCompleteAsync runs the handler on the given executor. Each page, including those
        // started by the recursive call below, is processed as its own executor task instead of
        // nesting on the caller's stack.
        store.queryClientEvents(clientId, startTimestamp, endTimestamp)
                .whenCompleteAsync(
                        (eventsGetResponse, readThrowable) -> {
                            if (readThrowable != null) {
                                future.completeExceptionally(readThrowable);
                                return;
                            }

                            // The callback's class loader is the context loader while events are
                            // decoded and delivered, and it is restored in finally, even on an
                            // early return or an exception.
                            final ClassLoader originalClassLoader =
                                    Thread.currentThread().getContextClassLoader();
                            try {
                                Thread.currentThread()
                                        .setContextClassLoader(
                                                callback.getClass().getClassLoader());

                                ClientEventImpl currentEvent;
                                for (final ClientEventsGetResponse.ClientEventBucket bucket :
                                        eventsGetResponse.buckets) {
                                    // A bucket's data is a run of back-to-back records whose times
                                    // are offsets from bucket.timeFrame; each record's length
                                    // comes from sizeOf because readEvent does not report what it
                                    // consumed.
                                    int offset = 0;
                                    while (offset < bucket.data.length) {
                                        currentEvent =
                                                ClientEventSerializer.readEvent(
                                                        clientId,
                                                        bucket.timeFrame,
                                                        bucket.data,
                                                        offset);
                                        offset +=
                                                ClientEventSerializer.sizeOf(
                                                        currentEvent.type, currentEvent.detail);

                                        // Both ends are inclusive; a bucket can hold records
                                        // outside the range, which are decoded but skipped.
                                        if (currentEvent.timestamp >= startTimestamp
                                                && currentEvent.timestamp <= endTimestamp) {
                                            callback.iterate(iterationState, currentEvent);
                                            // Stopping completes the future normally, and the
                                            // return skips fetching further pages.
                                            if (iterationState.isStopped()) {
                                                future.complete(null);
                                                return;
                                            }
                                        }
                                    }
                                }
                            } catch (final Throwable callbackException) {
                                // Decoding failures and callback failures both land here and fail
                                // the whole iteration.
                                future.completeExceptionally(callbackException);
                                return;
                            } finally {
                                Thread.currentThread().setContextClassLoader(originalClassLoader);
                            }

                            // Continue to next page
                            if (eventsGetResponse.nextTimestamp != Long.MAX_VALUE && eventsGetResponse.nextTimestamp <= endTimestamp) {
                                // Reached only when nextTimestamp is not the Long.MAX_VALUE
                                // sentinel and not past the end. Example: with end 5000, a
                                // nextTimestamp of 4200 queries again from 4200 with the same
                                // state, while 6000 completes instead.
                                iterateEventsPage(
                                        clientId,
                                        eventsGetResponse.nextTimestamp,
                                        endTimestamp,
                                        iterationState,
                                        callback,
                                        executor,
                                        future);
                            } else {
                                future.complete(null);
                            }
                        },
                        executor);
    }
}
