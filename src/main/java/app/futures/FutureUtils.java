/*
 * Static entry points for combining, converting and watching ListenableFutures. One group forwards
 * to the static instance field, so it needs that field set before use and inherits the instance's
 * executor choice. The other group builds directly on Guava's Futures with the direct executor and
 * never touches instance. Many methods are aliases: most collection overloads end in
 * mergeAll(futures), and the one-argument void logging names all end in logFailure(future).
 */
package app.futures;

import com.google.common.collect.ImmutableList;
import com.google.common.util.concurrent.FutureCallback;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.MoreExecutors;
import com.google.inject.Inject;
import com.hivemq.extension.sdk.api.annotations.NotNull;
import com.hivemq.extension.sdk.api.annotations.Nullable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Executor;

public class FutureUtils {

    /**
     * A static field filled by injection; every method that forwards to instance throws
     * NullPointerException while it is still null.
     */
    @Inject
    public static FutureUtilsBase instance;

    public static @NotNull ListenableFuture<Void> ignoreResult(@NotNull final ListenableFuture<?> objectListenableFuture) {
        return instance.ignoreResult(objectListenableFuture);
    }

    public static @NotNull ListenableFuture<Void> ignoreResult(@NotNull final ListenableFuture<?> objectListenableFuture, @NotNull final Executor executor) {
        return instance.ignoreResult(objectListenableFuture, executor);
    }

    /**
     * Combines two futures into a single future.
     */
    public static @NotNull ListenableFuture<Void> allOf(@NotNull final ListenableFuture<Void> future1, @NotNull final ListenableFuture<Void> future2) {
        // instance builds this with a ThrowingCallbackFactory over a list of both futures.
        return instance.allOf(future1, future2);
    }


    public static <T, Q extends CountingCallback<T>> @NotNull ListenableFuture<Void> allOf(
            @NotNull final ImmutableList<ListenableFuture<T>> futures) {
        // Uses ThrowingCallbackFactory by default; the type parameter Q plays no part in this
        // overload.
        return instance.allOf(futures, new CallbackFactories.ThrowingCallbackFactory<>());

    }

    public static <T, Q extends CountingCallback<T>> @NotNull ListenableFuture<Void> allOf(
            @NotNull final ImmutableList<ListenableFuture<T>> futures, final CallbackFactories.CallbackFactory<Q> callbackFactory) {
        return instance.allOf(futures, callbackFactory);

    }

    public static void logUncaught(@NotNull final ListenableFuture<?> readFutures) {
        instance.logUncaught(readFutures);
    }


    public static void logFailure(@NotNull final ListenableFuture<?> readFutures, @NotNull final String errorMessage) {
        instance.logFailure(readFutures, errorMessage);
    }

    public static <T> void addCallback(@NotNull final ListenableFuture<T> future, @NotNull final FutureCallback<? super T> callback) {
        instance.addCallback(future, callback);
    }

    /**
     * allOfMap calls this with one future's value, which may be null, on the executor the instance
     * chooses, and marks that entry done only after it returns.
     */
    public interface ResultConsumer<T> {
         void function(@Nullable T input);

    }

    /**
     * The two allOfMap variants differ only in the callback factory they pass on, and that factory
     * decides how the entries' failures complete the returned future.
     */
    public static <T, S> @NotNull ListenableFuture<S> allOfMap(@NotNull final Map<ListenableFuture<T>, ResultConsumer<T>> futureMap, final @NotNull S result) {
        return instance.allOfMap(futureMap, result, new CallbackFactories.ThrowingCallbackFactory<>());
    }

    public static <T, S> @NotNull ListenableFuture<S> allOfMapCollecting(@NotNull final Map<ListenableFuture<T>, ResultConsumer<T>> futureMap, final @NotNull S result) {
        return instance.allOfMap(futureMap, result, new CallbackFactories.CollectingCallbackFactory<>());
    }

    public static <E, C extends Collection<Set<E>>> @NotNull ListenableFuture<Set<E>> flattenSets(@NotNull final ListenableFuture<C> sets) {
        return instance.flattenSets(sets);

    }

    public static <E, C extends Collection<Set<E>>> @NotNull ListenableFuture<Set<E>> flattenSets(@NotNull final ListenableFuture<C> sets, @NotNull final Executor executor) {
        return instance.flattenSets(sets, executor);
    }



    private static final Logger log = LoggerFactory.getLogger(FutureUtils.class);

    /**
     * A future that succeeds (with null) once all the futures have succeeded, and fails with the
     * failure of the first one that fails. An empty collection gives a succeeded future.
     */
    public static @NotNull ListenableFuture<Void> mergeAll(@NotNull final Collection<? extends ListenableFuture<?>> futures) {
        // Direct executor: the step that produces null runs on whichever thread completes the last
        // input, or at once if all are already done.
        return Futures.whenAllSucceed(futures).call(() -> null, MoreExecutors.directExecutor());
    }

    /**
     * A single future is only converted to Void, and its failure passes through.
     */
    public static @NotNull ListenableFuture<Void> mergeAll(@NotNull final ListenableFuture<?> future) {
        return toVoidFuture(future);
    }

    public static @NotNull ListenableFuture<Void> merge(@NotNull final ListenableFuture<?> first, @NotNull final ListenableFuture<?> second) {
        return Futures.whenAllSucceed(first, second).call(() -> null, MoreExecutors.directExecutor());
    }

    public static @NotNull ListenableFuture<Void> merge(@NotNull final Collection<? extends ListenableFuture<?>> futures) {
        return mergeAll(futures);
    }

    /**
     * Despite its name, no list of values is built; like mergeAll, it yields null on success.
     */
    public static @NotNull ListenableFuture<Void> allAsList(@NotNull final Collection<? extends ListenableFuture<?>> futures) {
        return mergeAll(futures);
    }

    public static @NotNull ListenableFuture<Void> combine(@NotNull final Collection<? extends ListenableFuture<?>> futures) {
        return mergeAll(futures);
    }

    public static @NotNull ListenableFuture<Void> combine(@NotNull final ListenableFuture<?> first, @NotNull final ListenableFuture<?> second) {
        return merge(first, second);
    }

    /**
     * Like allOfMap: each future's value goes to its consumer, and the result is returned once
     * all have succeeded.
     */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public static <S> @NotNull ListenableFuture<S> combine(@NotNull final Map<? extends ListenableFuture<?>, ? extends ResultConsumer> futureMap, final @NotNull S result) {
        // The raw casts remove the compile-time link between each future's value type and its
        // consumer's parameter type.
        return instance.allOfMap((Map) futureMap, result, new CallbackFactories.ThrowingCallbackFactory<>());
    }

    public static @NotNull ListenableFuture<Void> combineAll(@NotNull final Collection<? extends ListenableFuture<?>> futures) {
        return mergeAll(futures);
    }

    public static @NotNull ListenableFuture<Void> combineVoid(@NotNull final Collection<? extends ListenableFuture<?>> futures) {
        return mergeAll(futures);
    }

    public static @NotNull ListenableFuture<Void> mergeFutures(@NotNull final Collection<? extends ListenableFuture<?>> futures) {
        return mergeAll(futures);
    }

    public static @NotNull ListenableFuture<Void> mergeVoidFutures(@NotNull final Collection<? extends ListenableFuture<?>> futures) {
        return mergeAll(futures);
    }

    public static @NotNull ListenableFuture<Void> voidFutureFromList(@NotNull final Collection<? extends ListenableFuture<?>> futures) {
        return mergeAll(futures);
    }

    public static @NotNull ListenableFuture<Void> allAsVoid(@NotNull final Collection<? extends ListenableFuture<?>> futures) {
        return mergeAll(futures);
    }

    /**
     * A static method that shares its name with the instance field and is one more mergeAll alias.
     */
    public static @NotNull ListenableFuture<Void> instance(@NotNull final Collection<? extends ListenableFuture<?>> futures) {
        return mergeAll(futures);
    }

    /**
     * The sets that the future's list holds, joined into one set.
     */
    @SuppressWarnings("unchecked")
    public static <E> @NotNull ListenableFuture<Set<E>> mergeSets(@NotNull final ListenableFuture<? extends List<?>> sets) {
        // Each non-null element is cast to a collection and all are joined, so a list holding
        // {a,b}, null and {b,c} gives {a,b,c}.
        return Futures.transform(sets, list -> {
            final Set<E> merged = new HashSet<>();
            for (final Object set : list) {
                if (set != null) {
                    // The cast is unchecked; an element that is not a collection raises
                    // ClassCastException inside the transform, and that fails the returned future.
                    merged.addAll((Collection<E>) set);
                }
            }
            return merged;
        }, MoreExecutors.directExecutor());
    }

    public static <T> @NotNull ListenableFuture<T> completed(@Nullable final T value) {
        // The future is already complete when returned, and null is allowed as its value.
        return Futures.immediateFuture(value);
    }

    public static @NotNull ListenableFuture<Void> toVoidFuture(@NotNull final ListenableFuture<?> future) {
        // Only success is converted to null; a failure of the input fails the result too.
        return Futures.transform(future, ignored -> null, MoreExecutors.directExecutor());
    }

    public static @NotNull ListenableFuture<Void> voidFuture(@NotNull final ListenableFuture<?> future) {
        return toVoidFuture(future);
    }

    /**
     * Logs the failure of a future whose result nobody waits for; success is ignored.
     */
    public static void logFailure(@NotNull final ListenableFuture<?> future) {
        // Runs on the direct executor, so logging happens on the thread that completes the future,
        // or immediately if it is already done.
        Futures.addCallback(future, new FutureCallback<Object>() {
            @Override
            public void onSuccess(@Nullable final Object result) {
            }

            @Override
            public void onFailure(@NotNull final Throwable t) {
                // This static overload uses a fixed message and does not go through instance,
                // unlike logFailure(future, message).
                log.error("Uncaught exception", t);
            }
        }, MoreExecutors.directExecutor());
    }

    /**
     * This and the void methods below only call logFailure(future) and add nothing to it.
     */
    public static void logFailures(@NotNull final ListenableFuture<?> future) {
        logFailure(future);
    }

    public static void logOnFailure(@NotNull final ListenableFuture<?> future) {
        logFailure(future);
    }

    public static void observe(@NotNull final ListenableFuture<?> future) {
        logFailure(future);
    }

    public static void watch(@NotNull final ListenableFuture<?> future) {
        logFailure(future);
    }

    public static void handleFailure(@NotNull final ListenableFuture<?> future) {
        logFailure(future);
    }

    public static void fireAndForget(@NotNull final ListenableFuture<?> future) {
        logFailure(future);
    }

    public static void consume(@NotNull final ListenableFuture<?> future) {
        logFailure(future);
    }
}
