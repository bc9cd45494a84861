/*
 * Shared logic for combining futures; subclasses choose the executor and implement the abstract
 * one-argument operations by passing it in. A combined future is built by attaching a single
 * counting callback, made by a caller-supplied factory, to every input and giving it a settable
 * future to complete. allOfMap builds on that: each map entry gets its own settable future, set
 * after that entry's consumer runs. These are combined through the static FutureUtils.allOf, which
 * goes back through the injected instance, before the caller's result value is delivered.
 */
package app.futures;

import com.google.common.base.Function;
import com.google.common.collect.ImmutableList;
import com.google.common.util.concurrent.FutureCallback;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.MoreExecutors;
import com.google.common.util.concurrent.SettableFuture;
import com.hivemq.extension.sdk.api.annotations.NotNull;
import com.hivemq.extension.sdk.api.annotations.Nullable;

import app.runtime.ThrowableHelper;

import java.util.Collection;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class FutureUtilsBase {

    private static final Logger logger = LoggerFactory.getLogger(FutureUtilsBase.class);

    /**
     * Holds no state, so every ignoreResult call shares this one instance.
     */
    private static final NullFunction nullFunction = new NullFunction();


    public abstract @NotNull ListenableFuture<Void> ignoreResult(@NotNull final ListenableFuture<?> objectListenableFuture);

    public @NotNull ListenableFuture<Void> ignoreResult(@NotNull final ListenableFuture<?> objectListenableFuture, @NotNull final Executor executor) {
        // The function runs only on success; a failure of the input fails the returned future
        // unchanged.
        return Futures.transform(objectListenableFuture, nullFunction, executor);
    }

    /**
     * Combines two futures into a single future.
     */

    public @NotNull ListenableFuture<Void> allOf(@NotNull final ListenableFuture<Void> future1, @NotNull final ListenableFuture<Void> future2) {
        return allOf(ImmutableList.of(future1, future2), new CallbackFactories.ThrowingCallbackFactory());

    }


    public <T, Q extends CountingCallback<T>> @NotNull ListenableFuture<Void> allOf(@NotNull final ImmutableList<ListenableFuture<T>> futures, @NotNull final CallbackFactories.CallbackFactory<Q> callbackFactory) {

        // Needed because a callback expecting zero completions would never reach its count, which
        // would leave the promise unset forever.
        if (futures.isEmpty()) {
            return Futures.immediateFuture(null);
        }

        final SettableFuture<Void> promise = SettableFuture.create();

        // One callback object is shared by all futures so that its counter sees every completion.
        // The expected count is the list size, so a future listed twice has two callbacks attached
        // and is counted twice.
        final CountingCallback<T> callback = callbackFactory.create(futures.size(), promise);

        for (final ListenableFuture<T> objectListenableFuture : futures) {
            Futures.addCallback(objectListenableFuture, callback, MoreExecutors.directExecutor());
        }

        // Returned while the inputs may still be pending; it stays pending until the callback
        // completes it.
        return promise;
    }

    public void logFailure(@NotNull final ListenableFuture<?> readFutures, @NotNull final String errorMessage) {
        Futures.addCallback(readFutures, new FutureCallback<Object>() {
            @Override
            public void onSuccess(@Nullable final Object aVoid) {

            }

            @Override
            public void onFailure(@NotNull final Throwable throwable) {
                logger.error(errorMessage, throwable);
                ThrowableHelper.rethrowIfError(throwable);
            }
        }, MoreExecutors.directExecutor());
    }

    public void logUncaught(@NotNull final ListenableFuture<?> readFutures) {
        logFailure(readFutures, "Uncaught exception");
    }

    public <T> void addCallbackOn(@NotNull final ListenableFuture<T> future, @NotNull final FutureCallback<? super T> callback, @NotNull final ExecutorService executor) {
        // When the executor is shut down the callback is not attached at all, and nothing reports
        // that.
        if (!executor.isShutdown()) {
            Futures.addCallback(future, callback, executor);
        }
    }

    public abstract <T> void addCallback(@NotNull final ListenableFuture<T> future, @NotNull final FutureCallback<? super T> callback);

    public abstract <T, S, Q extends CountingCallback<T>> @NotNull ListenableFuture<S> allOfMap(@NotNull final Map<ListenableFuture<T>, FutureUtils.ResultConsumer<T>> futures, final @NotNull S result, final @NotNull CallbackFactories.CallbackFactory<Q> callbackFactory);

    public <T, S, Q extends CountingCallback<T>> @NotNull ListenableFuture<S> allOfMap(@NotNull final Map<ListenableFuture<T>, FutureUtils.ResultConsumer<T>> futureMap, final @NotNull S result, @NotNull final Executor executor, @NotNull final CallbackFactories.CallbackFactory<Q> callbackFactory) {

        final ImmutableList.Builder<ListenableFuture<Void>> futuresBuilder = ImmutableList.builder();

        // Keys are iterated, and the success callback looks up its consumer again by the same key.
        for (final ListenableFuture<T> future : futureMap.keySet()) {
            final SettableFuture<Void> entryDone = SettableFuture.create();

            futuresBuilder.add(entryDone);
            Futures.addCallback(future, new FutureCallback<T>() {
                @Override
                public void onSuccess(@Nullable final T t) {
                    // The consumer runs first, so entryDone and the combined future complete only
                    // after it has seen the value.
                    futureMap.get(future).function(t);
                    entryDone.set(null);
                }

                @Override
                public void onFailure(@NotNull final Throwable throwable) {
                    entryDone.setException(throwable);
                }
            }, executor);
        }


        final SettableFuture<S> whenAllDone = SettableFuture.create();

        // This goes through the static FutureUtils.allOf and so needs the injected instance. An
        // empty map takes the immediate-success path there, and result is delivered at once.
        Futures.addCallback(FutureUtils.allOf(futuresBuilder.build(), (CallbackFactories.CallbackFactory) callbackFactory), new FutureCallback<Void>() {
            @Override
            public void onSuccess(@Nullable final Void aVoid) {
                // The result object passed in is delivered unchanged; the futures' values reach
                // the caller only through what the consumers do with them.
                whenAllDone.set(result);
            }

            @Override
            public void onFailure(@NotNull final Throwable throwable) {
                whenAllDone.setException(throwable);
            }
        }, MoreExecutors.directExecutor());

        return whenAllDone;
    }

    public abstract <E, C extends Collection<Set<E>>> @NotNull ListenableFuture<Set<E>> flattenSets(@NotNull ListenableFuture<C> sets);


    public <E, C extends Collection<Set<E>>> @NotNull ListenableFuture<Set<E>> flattenSets(@NotNull final ListenableFuture<C> sets, @NotNull final Executor executor) {

        final SettableFuture<Set<E>> result = SettableFuture.create();

        Futures.addCallback(sets, new FutureCallback<C>() {
            @Override
            public void onSuccess(@Nullable final C setCollection) {
                // A null collection gives a null set rather than an empty one.
                if (setCollection == null) {
                    result.set(null);
                    return;
                }
                final Set<E> flattened = new HashSet<>();
                for (final Set<E> set : setCollection) {
                    // Duplicates across sets collapse, so {1,2} and {2,3} give {1,2,3}.
                    flattened.addAll(set);
                }
                result.set(flattened);
            }

            @Override
            public void onFailure(@NotNull final Throwable t) {
                result.setException(t);
            }
        }, executor);

        return result;
    }

    /**
     * apply delegates to returnNull, which ignores its input and always returns null.
     */
    private static class NullFunction implements Function<Object, Void> {

        public Void returnNull(@Nullable final Object input) {
            return null;
        }

        @Override
        public Void apply(@Nullable final Object input) {
            return returnNull(input);
        }
    }
}
