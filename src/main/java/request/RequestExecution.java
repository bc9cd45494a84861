package request;

import callback.FutureResponseCallback;
import callback.RetryingCallback;

import com.google.common.util.concurrent.FutureCallback;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.ListeningScheduledExecutorService;
import com.google.common.util.concurrent.MoreExecutors;
import com.hivemq.extension.sdk.api.annotations.NotNull;
import com.hivemq.extension.sdk.api.annotations.Nullable;

import java.util.concurrent.Executor;

import org.jgroups.SuspectedException;

import cluster5.ClusterMessenger;

import exceptions.ErrorResponseException;
import failures.RequestCancelledException;
import failures.RequestRejectedException;
import failures.RequestTimeoutException;

/**
 * Ties the future of a sent {@link ClusterMessage} to that request and passes its outcome to a callback.
 */
public class RequestExecution<S, Q extends ClusterMessage> {
    /**
     * The future of the sent request. Every callback added through this class is attached to it.
     */
    private final ListenableFuture<S> future;
    private final String label;
    private final ClusterMessenger callbackTarget;
    private final Q request;

    /**
     * Both schedulers are only stored and returned by getters. This class schedules nothing
     * itself.
     */
    private final ListeningScheduledExecutorService scheduler;
    private final ListeningScheduledExecutorService fallbackScheduler;


    public RequestExecution(
            final ListenableFuture<S> future,
            final String label,
            final ClusterMessenger callbackTarget,
            final Q request,
            final ListeningScheduledExecutorService scheduler,
            final ListeningScheduledExecutorService fallbackScheduler) {
        this.future = future;
        this.label = label;
        this.callbackTarget = callbackTarget;
        this.request = request;
        this.scheduler = scheduler;
        this.fallbackScheduler = fallbackScheduler;
    }

    /**
     * Asynchronously assigns a callback to the request future.
     *
     * @param callback the callback to notify.
     */
    public void addCallback(
            @NotNull final RetryingCallback<S, Q> callback) {
        // With no executor given, dispatch falls back to the direct executor.
        dispatch(callback, null);
    }

    /**
     * Asynchronously assigns a callback to the request future using the provided executor.
     *
     * @param callback the callback to notify.
     * @param executor the executor the callback runs on.
     */
    public void addCallback(
            @NotNull final RetryingCallback<S, Q> callback,
            @NotNull final Executor executor) {
        dispatch(callback, executor);
    }

    /**
     * Asynchronously assigns a callback to the request future.
     *
     * @param callback a callback whose {@link ListenableFuture} is returned.
     */
    @NotNull
    public ListenableFuture<S> submit(
            @NotNull final FutureResponseCallback<S, Q> callback) {
        // The returned future is the callback's own future, not the request future. It completes
        // with whatever the callback sets.
        dispatch(callback, null);
        return callback.getFuture();
    }

    /**
     * Asynchronously assigns a callback to the request future using the provided executor.
     *
     * @param callback a callback whose {@link ListenableFuture} is returned.
     * @param executor the executor the callback runs on.
     */
    @NotNull
    public ListenableFuture<S> submit(
            @NotNull final FutureResponseCallback<S, Q> callback,
            @NotNull final Executor executor) {
        dispatch(callback, executor);
        return callback.getFuture();
    }

    private void dispatch(
            @NotNull final RetryingCallback<S, Q> callback,
            @Nullable final Executor executor) {

        // Each call makes a new wrapper, so a callback added several times is notified once per
        // addition.
        final RequestCallback<S, Q> requestCallback = new RequestCallback<>(this, callback);

        // On the direct executor, the callback runs on the thread that completes the future, or at
        // once on this thread if the future is already done. It must not block.
        if (executor == null) {
            Futures.addCallback(future, requestCallback, MoreExecutors.directExecutor());
        } else {
            Futures.addCallback(future, requestCallback, executor);
        }
    }

    @NotNull
    public ListenableFuture<S> withCallback(@NotNull final FutureResponseCallback<S, Q> callback) {
        return submit(callback);
    }

    public void handleWith(@NotNull final RetryingCallback<S, Q> callback, @NotNull final Executor executor) {
        addCallback(callback, executor);
    }

    /**
     * The request's result mapped by the function; a failed request fails the returned future.
     */
    @NotNull
    public <T> ListenableFuture<T> mapWith(@NotNull final com.google.common.base.Function<? super S, T> function) {
        return Futures.transform(future, function::apply, MoreExecutors.directExecutor());
    }

    public Q getRequest() {
        return request;
    }

    public String getLabel() {
        return label;
    }

    public ClusterMessenger getCallbackTarget() {
        return callbackTarget;
    }

    public ListeningScheduledExecutorService getScheduler() {
        return scheduler;
    }

    public ListeningScheduledExecutorService getFallbackScheduler() {
        return fallbackScheduler;
    }

    /**
     * Maps the future's outcome onto the callback. On failure it passes this whole execution,
     * which exposes the request, target and schedulers.
     */
    private static class RequestCallback<S, Q extends ClusterMessage> implements FutureCallback<S> {
        @NotNull
        private final RequestExecution<S, Q> requestExecution;
        @NotNull
        private final RetryingCallback<S, Q> callback;

        private RequestCallback(
                @NotNull RequestExecution<S, Q> requestExecution,
                @NotNull RetryingCallback<S, Q> callback) {
            this.requestExecution = requestExecution;
            this.callback = callback;
        }

        @Override
        public void onSuccess(final S result) {
            callback.onSuccess(result);
        }

        @Override
        public void onFailure(
                @NotNull final Throwable throwable) {

            // The first matching type wins. An exception that is an instance of several of these
            // types reaches only the earliest branch.
            if (throwable instanceof RequestRejectedException) {
                callback.onNotResponsible(requestExecution);
            } else if (throwable instanceof SuspectedException) {
                callback.onSuspected(requestExecution);
            } else if (throwable instanceof RequestTimeoutException) {
                callback.onTimeout(requestExecution);
            } else if (throwable instanceof ErrorResponseException) {
                callback.onDenied(requestExecution);
            } else if (throwable instanceof RequestCancelledException) {
                callback.onCancelled(requestExecution);
            } else if (throwable instanceof IllegalStateException) {
                callback.onError(requestExecution, throwable);
            } else {
                // IllegalStateException, like every other unlisted throwable,
                // goes to onError together with the throwable.
                callback.onError(requestExecution, throwable);
            }
        }
    }
}
