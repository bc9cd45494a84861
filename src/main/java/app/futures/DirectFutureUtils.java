/*
 * A FutureUtilsBase variant that runs every callback and transform on one worker executor,
 * injected once because the class is a singleton. Each abstract operation passes that executor to
 * the base implementation.
 */
package app.futures;

import com.google.common.util.concurrent.FutureCallback;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.ListeningExecutorService;
import com.google.inject.Inject;
import com.hivemq.extension.sdk.api.annotations.NotNull;

import app.guice.annotations.WorkerExecutor;

import java.util.Collection;
import java.util.Map;
import java.util.Set;

import javax.inject.Singleton;

@Singleton
public class DirectFutureUtils extends FutureUtilsBase {

    private final @NotNull
    ListeningExecutorService executor;

    @Inject
    public DirectFutureUtils(@NotNull @WorkerExecutor final ListeningExecutorService executor) {
        this.executor = executor;
    }


    @Override
    public @NotNull
    ListenableFuture<Void> ignoreResult(@NotNull final ListenableFuture<?> objectListenableFuture) {
       return super.ignoreResult(objectListenableFuture, executor);
    }

    @Override
    public <T> void addCallback(@NotNull final ListenableFuture<T> future, @NotNull final FutureCallback<? super T> callback) {
        // If the worker executor has been shut down, addCallbackOn does not attach the callback,
        // so it never runs.
        addCallbackOn(future, callback, executor);
    }

    @Override
    public <T, S, Q extends CountingCallback<T>> @NotNull ListenableFuture<S> allOfMap(@NotNull Map<ListenableFuture<T>, FutureUtils.ResultConsumer<T>> futures, @NotNull S result, @NotNull CallbackFactories.CallbackFactory<Q> callbackFactory) {
        // The executor only runs the per-entry consumers; the base class completes the combined
        // future on a direct executor.
        return super.allOfMap(futures, result, executor, callbackFactory);
    }

    @Override
    public <E, C extends Collection<Set<E>>> @NotNull ListenableFuture<Set<E>> flattenSets(@NotNull final ListenableFuture<C> sets) {
        return super.flattenSets(sets, executor);
    }
}
