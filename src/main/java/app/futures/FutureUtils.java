package app.futures;

import com.google.common.collect.ImmutableList;
import com.google.common.util.concurrent.FutureCallback;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.inject.Inject;
import com.hivemq.extension.sdk.api.annotations.NotNull;
import com.hivemq.extension.sdk.api.annotations.Nullable;

import java.util.Collection;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Executor;

/**
 * A static facade in which every call goes to the instance field. Guice sets that field only if
 * static injection is requested for this class; until then each method throws
 * NullPointerException.
 */
public class FutureUtils {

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
        // Combines the two futures through the instance with the throwing factory.
        return instance.allOf(future1, future2);
    }


    public static <T, Q extends CountingCallback<T>> @NotNull ListenableFuture<Void> allOf(
            @NotNull final ImmutableList<ListenableFuture<T>> futures) {
        // Failures use ThrowingCallbackFactory by default; the next overload lets a caller pass
        // another factory.
        return instance.allOf(futures, new CallbackFactories.ThrowingCallbackFactory<>());

    }

    public static <T, Q extends CountingCallback<T>> @NotNull ListenableFuture<Void> allOf(
            @NotNull final ImmutableList<ListenableFuture<T>> futures, final CallbackFactories.CallbackFactory<Q> callbackFactory) {
        return instance.allOf(futures, callbackFactory);

    }

    /**
     * Failures are logged as "Uncaught exception"; success is ignored.
     */
    public static void logUncaught(@NotNull final ListenableFuture<?> readFutures) {
        instance.logUncaught(readFutures);
    }


    public static void logFailure(@NotNull final ListenableFuture<?> readFutures, @NotNull final String errorMessage) {
        instance.logFailure(readFutures, errorMessage);
    }

    public static <T> void addCallback(@NotNull final ListenableFuture<T> future, @NotNull final FutureCallback<? super T> callback) {
        // The executor is chosen by the instance. In both subclasses shown, a shut-down executor
        // means the callback never runs.
        instance.addCallback(future, callback);
    }

    /**
     * Receives each future's value, which may be null, on the executor the instance picks.
     */
    public interface ResultConsumer<T> {
         void function(@Nullable T input);

    }

    public static <T, S> @NotNull ListenableFuture<S> allOfMap(@NotNull final Map<ListenableFuture<T>, ResultConsumer<T>> futureMap, final @NotNull S result) {
        return instance.allOfMap(futureMap, result, new CallbackFactories.ThrowingCallbackFactory<>());
    }

    public static <T, S> @NotNull ListenableFuture<S> allOfMapCollecting(@NotNull final Map<ListenableFuture<T>, ResultConsumer<T>> futureMap, final @NotNull S result) {
        // Asks for CollectingCallbackFactory instead of the throwing one.
        return instance.allOfMap(futureMap, result, new CallbackFactories.CollectingCallbackFactory<>());
    }

    public static <E, C extends Collection<Set<E>>> @NotNull ListenableFuture<Set<E>> flattenSets(@NotNull final ListenableFuture<C> sets) {
        return instance.flattenSets(sets);

    }

    public static <E, C extends Collection<Set<E>>> @NotNull ListenableFuture<Set<E>> flattenSets(@NotNull final ListenableFuture<C> sets, @NotNull final Executor executor) {
        return instance.flattenSets(sets, executor);
    }


}
