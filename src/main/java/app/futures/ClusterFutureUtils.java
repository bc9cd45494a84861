/*
 * Runs future continuations on an executor chosen for the calling thread. Executors are registered
 * under a cluster id. Each operation reads that id from the current thread's name at call time and
 * hands the matching executor to the FutureUtilsBase implementation. If the thread is named
 * "Time-limited test", its name has no comma, or the id has no registered executor, a new direct
 * executor service is used instead, so the work runs on whichever thread completes the future. A
 * registration only affects calls made after it.
 */
package app.futures;

import com.google.common.util.concurrent.FutureCallback;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.ListeningExecutorService;
import com.google.common.util.concurrent.MoreExecutors;
import com.hivemq.extension.sdk.api.annotations.NotNull;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ClusterFutureUtils extends FutureUtilsBase {

    private static final Logger logger = LoggerFactory.getLogger(ClusterFutureUtils.class);

    /**
     * Keyed by the text after the last comma of a thread name; registering again under the same id
     * replaces the earlier executor.
     */
    private final @NotNull Map<String, ListeningExecutorService> executorsByNode;

    public ClusterFutureUtils() {
        this.executorsByNode = new HashMap<>();
    }

    public void registerExecutor(@NotNull final ListeningExecutorService executorService, final @NotNull String clusterId) {
        executorsByNode.put(clusterId, executorService);
    }

    // The cluster id is taken from the part of the thread name after the last comma
    private @NotNull
    ListeningExecutorService currentExecutor() {
        final String currentThreadName = Thread.currentThread().getName();

        if (currentThreadName.equals("Time-limited test")) {
            return MoreExecutors.newDirectExecutorService();
        }

        // Only the last comma counts, so a thread named "a,b,c" gives the id "c".
        final int index = currentThreadName.lastIndexOf(",");

        if (index == -1) {
            logger.debug("Cluster id not in thread name " + currentThreadName);
            return MoreExecutors.newDirectExecutorService();
        }

        final String clusterId = currentThreadName.substring(index + 1);
        final ListeningExecutorService executorService = executorsByNode.get(clusterId);

        // The fallback still works, but callbacks then run on the completing thread rather than on
        // the node's executor.
        if (executorService == null) {
            logger.warn("Future utils executor for node " + clusterId + " not registered yet. Returning direct executorService");
            return MoreExecutors.newDirectExecutorService();
        }

        return executorService;
    }


    @Override
    public @NotNull
    ListenableFuture<Void> ignoreResult(@NotNull final ListenableFuture<?> objectListenableFuture) {
        return super.ignoreResult(objectListenableFuture, currentExecutor());
    }

    @Override
    public <T> void addCallback(@NotNull final ListenableFuture<T> future, @NotNull final FutureCallback<? super T> callback) {
        // addCallbackOn attaches nothing if the chosen executor is shut down; a freshly created
        // direct executor is never shut down.
        addCallbackOn(future, callback, currentExecutor());
    }

    @Override
    public <T, S, Q extends CountingCallback<T>> @NotNull
    ListenableFuture<S> allOfMap(@NotNull final Map<ListenableFuture<T>, FutureUtils.ResultConsumer<T>> futures, final @NotNull S result, final @NotNull CallbackFactories.CallbackFactory<Q> callbackFactory) {
        return super.allOfMap(futures, result, currentExecutor(), callbackFactory);
    }

    @Override
    public <E, C extends Collection<Set<E>>> @NotNull ListenableFuture<Set<E>> flattenSets(@NotNull final ListenableFuture<C> sets) {
        return super.flattenSets(sets, currentExecutor());
    }
}
