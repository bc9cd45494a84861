/*
 * Static adapters between Guava futures and CompletableFuture. Both toCompletableFuture overloads
 * register a FutureCallback on the source with the caller's executor and complete a new
 * CompletableFuture from it, the second applying a converter to the value first.
 * toListenableFuture goes the other way through a SettableFuture fed by whenComplete. In every
 * direction a failure of the source becomes a failure of the result.
 */
package futures;

import com.google.common.util.concurrent.FutureCallback;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.SettableFuture;
import com.hivemq.extension.sdk.api.annotations.NotNull;
import com.hivemq.extension.sdk.api.annotations.Nullable;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executor;

/**
 * Converts between Guava's ListenableFuture and CompletableFuture, passing on the value or the
 * failure.
 */
public final class CompletableFutureBridge {

    /**
     * The class holds only static methods, so it is never instantiated.
     */
    private CompletableFutureBridge() {
    }

    /**
     * The returned future completes on the given executor, so callers' dependent stages do not
     * run on the thread that completed the source.
     */
    public static <T> @NotNull CompletableFuture<T> toCompletableFuture(
            final @NotNull ListenableFuture<T> future, final @NotNull Executor executor) {
        final CompletableFuture<T> result = new CompletableFuture<>();
        Futures.addCallback(future, new FutureCallback<T>() {
            @Override
            public void onSuccess(final @Nullable T value) {
                // A null value from the source is passed on as a null completion, not as a
                // failure.
                result.complete(value);
            }

            @Override
            public void onFailure(final @NotNull Throwable t) {
                result.completeExceptionally(t);
            }
        }, executor);
        return result;
    }

    /**
     * Like {@link #toCompletableFuture(ListenableFuture, Executor)}, converting the value on the way.
     */
    public static <I, O> @NotNull CompletableFuture<O> toCompletableFuture(
            final @NotNull ListenableFuture<I> future,
            final @NotNull java.util.function.Function<? super I, ? extends O> converter,
            final @NotNull Executor executor) {
        final CompletableFuture<O> result = new CompletableFuture<>();
        Futures.addCallback(future, new FutureCallback<I>() {
            @Override
            public void onSuccess(final @Nullable I value) {
                // If the converter throws inside the callback, nothing else would ever complete
                // result, so the throwable is caught and fails the returned future instead.
                try {
                    result.complete(converter.apply(value));
                } catch (final Throwable t) {
                    result.completeExceptionally(t);
                }
            }

            @Override
            public void onFailure(final @NotNull Throwable t) {
                result.completeExceptionally(t);
            }
        }, executor);
        return result;
    }

    public static <T> @NotNull ListenableFuture<T> toListenableFuture(final @NotNull CompletableFuture<T> future) {
        final SettableFuture<T> result = SettableFuture.create();
        // whenComplete with no executor runs this on the thread that completes the source, or at
        // once if the source is already done.
        future.whenComplete((value, throwable) -> {
            if (throwable != null) {
                // Failures of dependent CompletableFuture stages arrive wrapped in
                // CompletionException. The wrapper is dropped when it has a cause, so listeners
                // see, for example, an IOException itself rather than its wrapper. A
                // CompletionException with no cause is passed on as it is.
                result.setException(throwable instanceof java.util.concurrent.CompletionException && throwable.getCause() != null
                        ? throwable.getCause() : throwable);
            } else {
                result.set(value);
            }
        });
        return result;
    }
}
