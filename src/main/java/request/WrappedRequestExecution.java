/*
 * Holds the future of a sent request together with its wrapper, a label, a messenger and two
 * schedulers. Callers attach a RetryingTargetedCallback through addCallback, submit, withCallback
 * or handle, and every one of these ends in dispatch. Dispatch wraps the callback in a
 * WrappedRequestCallback and registers it on the future, either on the given executor or on the
 * direct executor. When the future completes, the adapter passes a result to onSuccess, or chooses
 * a failure handler by exception type and passes this execution along. The submit variants return
 * the callback's own future, not the request future.
 */
package request;

import callback.FutureTargetedCallback;
import callback.RetryingTargetedCallback;
import callback.TargetedRequest;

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
 * Ties the future of a sent {@link WrappableRequest} to the wrapper of that request and passes its outcome to a callback.
 */
public class WrappedRequestExecution<S, RQ extends WrappableRequest<RQ>> {
    /**
     * The outcome of the sent request; each registered adapter listens to it, and this class
     * neither completes nor cancels it.
     */
    @NotNull
    private final ListenableFuture<S> future;
    /**
     * May be null; it is only stored here and returned by getLabel.
     */
    @Nullable
    private final String label;
    /**
     * Reaches failure handlers through the execution passed to them, via getCallbackTarget.
     */
    @NotNull
    private final ClusterMessenger callbackTarget;
    /**
     * Describes the request by its type; if this is a NamedRequestWrapper, its getRequest throws
     * IllegalStateException, so handlers can only rely on getName.
     */
    @NotNull
    private final TargetedRequest<RQ> requestWrapper;

    /**
     * Both schedulers are only stored here and exposed to the handlers that receive this
     * execution.
     */
    @NotNull
    private final ListeningScheduledExecutorService scheduler;
    @NotNull
    private final ListeningScheduledExecutorService fallbackScheduler;


    /**
     * Stores every argument as given without checking it.
     */
    public WrappedRequestExecution(
            @NotNull final ListenableFuture<S> future,
            @Nullable final String label,
            @NotNull final ClusterMessenger callbackTarget,
            @NotNull final TargetedRequest<RQ> requestWrapper,
            @NotNull final ListeningScheduledExecutorService scheduler,
            @NotNull final ListeningScheduledExecutorService fallbackScheduler) {
        this.future = future;
        this.label = label;
        this.callbackTarget = callbackTarget;
        this.requestWrapper = requestWrapper;
        this.scheduler = scheduler;
        this.fallbackScheduler = fallbackScheduler;
    }

    /**
     * Asynchronously assigns a callback to the request future.
     *
     * @param callback the callback to notify.
     */
    public void addCallback(
            @NotNull final RetryingTargetedCallback<S, RQ> callback) {
        // With no executor, dispatch uses the direct executor, so the callback runs on the thread
        // that completes the future, or at once if the future is already done.
        dispatch(callback, null);
    }

    /**
     * Asynchronously assigns a callback to the request future using the provided executor.
     *
     * @param callback the callback to notify.
     * @param executor the executor the callback runs on.
     */
    public void addCallback(
            @NotNull final RetryingTargetedCallback<S, RQ> callback,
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
            @NotNull final FutureTargetedCallback<S, RQ> callback) {
        // Registers first, then returns the callback's own future, so the caller sees what the
        // callback publishes rather than the raw response.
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
            @NotNull final FutureTargetedCallback<S, RQ> callback,
            @NotNull final Executor executor) {
        // Same as the one-argument form, except that the adapter runs on the given executor.
        dispatch(callback, executor);
        return callback.getFuture();
    }

    @NotNull
    public ListenableFuture<S> withCallback(@NotNull final FutureTargetedCallback<S, RQ> callback) {
        // Alias of submit(callback).
        return submit(callback);
    }

    @NotNull
    public ListenableFuture<S> withCallback(@NotNull final FutureTargetedCallback<S, RQ> callback,
                                            @NotNull final Executor executor) {
        // Alias of submit(callback, executor).
        return submit(callback, executor);
    }

    @NotNull
    public ListenableFuture<S> handle(@NotNull final FutureTargetedCallback<S, RQ> callback) {
        // Another alias of submit(callback).
        return submit(callback);
    }

    @NotNull
    public ListenableFuture<S> handle(@NotNull final FutureTargetedCallback<S, RQ> callback,
                                      @NotNull final Executor executor) {
        // Another alias of submit(callback, executor).
        return submit(callback, executor);
    }

    private void dispatch(
            @NotNull final RetryingTargetedCallback<S, RQ> callback,
            @Nullable final Executor executor) {

        // A new adapter is built for each registration, so registering the same callback twice
        // notifies it twice.
        final WrappedRequestCallback<S, RQ> requestCallback = new WrappedRequestCallback<>(this, callback);

        // A null executor comes only from the one-argument public methods.
        if (executor == null) {
            Futures.addCallback(future, requestCallback, MoreExecutors.directExecutor());
        } else {
            Futures.addCallback(future, requestCallback, executor);
        }
    }

    @NotNull
    public TargetedRequest<RQ> getRequestWrapper() {
        return requestWrapper;
    }

    /**
     * Can return null, because the constructor accepts a null label.
     */
    @Nullable
    public String getLabel() {
        return label;
    }

    @NotNull
    public ClusterMessenger getCallbackTarget() {
        return callbackTarget;
    }

    @NotNull
    public ListeningScheduledExecutorService getScheduler() {
        return scheduler;
    }

    @NotNull
    public ListeningScheduledExecutorService getFallbackScheduler() {
        return fallbackScheduler;
    }

    /**
     * Adapts Guava's FutureCallback to the retrying callback and passes the owning execution to
     * every failure handler.
     */
    private static class WrappedRequestCallback<S, RQ extends WrappableRequest<RQ>> implements FutureCallback<S> {
        @NotNull
        private final WrappedRequestExecution<S, RQ> execution;
        @NotNull
        private final RetryingTargetedCallback<S, RQ> callback;

        private WrappedRequestCallback(
                @NotNull WrappedRequestExecution<S, RQ> execution,
                @NotNull RetryingTargetedCallback<S, RQ> callback) {
            this.execution = execution;
            this.callback = callback;
        }

        @Override
        public void onSuccess(final S result) {
            // The result is forwarded unchanged.
            callback.onSuccess(result);
        }

        @Override
        public void onFailure(
                @NotNull final Throwable throwable) {

            // The branches are tested in order, and the first matching type wins.
            if (throwable instanceof RequestRejectedException) {
                callback.onNotResponsible(execution);
            } else if (throwable instanceof SuspectedException) {
                // A JGroups SuspectedException is reported as onNoReceiver.
                callback.onNoReceiver(execution);
            } else if (throwable instanceof RequestTimeoutException) {
                callback.onTimeout(execution);
            } else if (throwable instanceof ErrorResponseException) {
                callback.onDenied(execution);
            } else if (throwable instanceof RequestCancelledException) {
                // Cancellation through RequestCancelledException has no handler of its own and
                // goes to onException with the throwable.
                callback.onException(execution, throwable);
            } else if (throwable instanceof IllegalStateException) {
                // A cancelled future also lands here, because Guava reports cancellation as
                // CancellationException, which extends IllegalStateException.
                callback.onException(execution, throwable);
            } else {
                // Reached only by throwables outside all listed types. Cancellation and
                // IllegalStateException are also passed to onException above.
                callback.onException(execution, throwable);
            }
        }
    }
}
