/*
 * Persists a batch of replicated payloads, then watches for the cluster to finish replicating.
 * handle splits the payloads by bucket and writes each bucket in its own task on the store's
 * executor. It replies once every task has ended, or FAILED if any task or the setup failed. Each
 * call also bumps a shared request counter and, unless a checker is already pending, schedules a
 * ReplicationFinishedChecker. The checker polls all nodes and calls store.cleanUp only after every
 * node reports true and no request arrived since its previous poll; otherwise it reschedules
 * itself.
 */
package app.replication;

import app.handler.AbstractRequestHandler;
import handler.RequestHandler;

import cluster3.ReplicationFinishedRequest;

import config2.ConfigReader;

import com.google.common.base.Preconditions;
import com.google.common.util.concurrent.FutureCallback;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.MoreExecutors;
import com.google.inject.Inject;
import com.hivemq.bootstrap.ioc.lazysingleton.LazySingleton;
import com.hivemq.extension.sdk.api.annotations.NotNull;
import com.hivemq.extension.sdk.api.annotations.Nullable;

import routing.ShardRouter;

import payload.Payload;
import payload.PayloadReader;

import app.runtime.ThrowableHelper;

import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import cluster5.ClusterMessenger;

import ixtador.IxtaDorPutAllRequest;

import responses.ResponseCallback;
import responses.ResponseStatus;

import callback.ResponseClassCallbackSupplier;

@LazySingleton
public class PayloadPutAllHandler extends AbstractRequestHandler implements RequestHandler<IxtaDorPutAllRequest> {

    private final Logger log = LoggerFactory.getLogger(PayloadPutAllHandler.class);

    private final @NotNull PayloadReader store;
    private final @NotNull ClusterMessenger nodeInfo;
    /**
     * True from the moment handle schedules a checker until that checker sees replication
     * finished, so at most one checker is pending at a time.
     */
    private final @NotNull AtomicBoolean scheduled = new AtomicBoolean();
    private final int checkInterval;
    /**
     * Counts handle calls since construction and is never reset; the checker compares its value
     * across polls to detect new requests.
     */
    private final @NotNull AtomicLong requestCounter = new AtomicLong();
    private final @NotNull ScheduledExecutorService executor;
    private final int bucketCount;

    @Inject
    PayloadPutAllHandler(final @NotNull PayloadReader store,
                         final @NotNull ClusterMessenger nodeInfo,
                         final @NotNull ConfigReader configReader) {
        this.store = store;
        this.nodeInfo = nodeInfo;
        // Milliseconds, used both as the first delay after a request and as the delay between
        // later polls.
        this.checkInterval = configReader.getInt("payload_persistence.replication.replication-finished-check-schedule");
        this.bucketCount = store.getBucketCount();
        // The store's executor must be a ScheduledExecutorService or this cast throws and the
        // handler cannot be built; it runs both the bucket writes and the checker.
        this.executor = (ScheduledExecutorService) store.getExecutor();
    }

    private int bucketFor(final @NotNull String topic) {

        return ShardRouter.bucketOf(topic, bucketCount);
    }

    @Override
    public void handle(final @NotNull IxtaDorPutAllRequest request, final @NotNull ResponseCallback response, final @NotNull String fromNode) {

        // Taken before the null checks, so even a rejected request counts as activity and delays
        // cleanup.
        final long count = requestCounter.incrementAndGet();

        try {
            Preconditions.checkNotNull(request, "Request must not be null");
            Preconditions.checkNotNull(response, "Response must not be null");
            Preconditions.checkNotNull(fromNode, "Sender must not be null");
            if (log.isTraceEnabled()) {
                log.trace("Received publish payload put ALL request.");
            }

            final List<Payload> payloads = request.getPayloads();

            // Partition by destination bucket.
            final List<Payload>[] partitions = new List[bucketCount];
            // Every slot gets a list, even for buckets with no payloads, because the task loop
            // below reads every slot.
            for (int i = 0; i < bucketCount; i++) {
                partitions[i] = new LinkedList<>();
            }
            for (final Payload payload : payloads) {
                // The router's index must lie in 0 to bucketCount - 1 to address a slot; within a
                // bucket, payloads keep their order from the request.
                partitions[bucketFor(payload.getKey())].add(payload);
            }

            // One task per bucket so independent buckets persist in parallel.
            final CompletableFuture<?>[] tasks = new CompletableFuture[bucketCount];
            for (int i = 0; i < bucketCount; i++) {
                final List<Payload> bucket = partitions[i];
                // Writes inside one bucket run in sequence in one task, while separate buckets may
                // run at once; an empty bucket still gets a task that completes straight away.
                tasks[i] = CompletableFuture.runAsync(() -> {
                    for (final Payload payload : bucket) {
                        store.put(payload.getValue(), payload.getKey());
                    }
                }, executor);
            }

            // allOf completes only after every task has ended and fails if any one failed, so a
            // single failed bucket makes the whole reply FAILED even though other buckets may
            // already be written. This callback runs after handle has returned.
            CompletableFuture.allOf(tasks).whenComplete((ignored, throwable) -> {
                if (throwable == null) {
                    response.reply();
                } else {
                    log.error("Publish payload put all request handling failed: {}", throwable.getMessage());
                    if (log.isDebugEnabled()) {
                        log.debug("Original Exception: ", throwable);
                    }
                    response.reply(ResponseStatus.FAILED);
                }
            });
        } catch (final Exception e) {
            // Reached for failures before or while the tasks are submitted, for example a null
            // argument or an executor that rejects runAsync.
            log.error("Publish payload put all request handling failed: {}", e.getMessage());
            if (log.isDebugEnabled()) {
                log.debug("Original Exception: ", e);
            }
            response.reply(ResponseStatus.FAILED);
        } finally {
            // Runs on success and failure alike, and only the call that flips the flag from false
            // to true schedules. The checker starts with this call's count, e.g. 5, so a later
            // request that raises the counter to 6 forces at least one more poll.
            if (scheduled.compareAndSet(false, true)) {
                executor.schedule(new ReplicationFinishedChecker(nodeInfo, executor, store, scheduled, requestCounter, count, checkInterval), checkInterval, TimeUnit.MILLISECONDS);
            }
        }
    }

    static class ReplicationFinishedChecker implements Runnable {

        private final @NotNull ClusterMessenger nodeInfo;
        private final @NotNull ScheduledExecutorService executor;
        private final @NotNull PayloadReader store;
        private final @NotNull AtomicBoolean scheduled;
        private final @NotNull AtomicLong requestCounter;
        /**
         * Not final: after each unfinished poll it takes the counter's current value, so the next
         * poll can tell whether requests arrived in between.
         */
        private long lastCount;
        private final int checkInterval;

        ReplicationFinishedChecker(final @NotNull ClusterMessenger nodeInfo,
                                   final @NotNull ScheduledExecutorService executor,
                                   final @NotNull PayloadReader store,
                                   final @NotNull AtomicBoolean scheduled,
                                   final @NotNull AtomicLong requestCounter,
                                   final long lastCount,
                                   final int checkInterval) {

            this.nodeInfo = nodeInfo;
            this.executor = executor;
            this.store = store;
            this.scheduled = scheduled;
            this.requestCounter = requestCounter;
            this.lastCount = lastCount;
            this.checkInterval = checkInterval;
        }


        @SuppressWarnings({"unchecked", "rawTypes"})
        @Override
        public void run() {

            // Kept because inside the anonymous callback, this refers to the callback, not to the
            // checker that must be rescheduled.
            final ReplicationFinishedChecker checker = this;

            final ResponseClassCallbackSupplier<Boolean, ReplicationFinishedRequest> callbackSupplier = new ResponseClassCallbackSupplier<>(Boolean.class);
            // Through directExecutor, the callback runs on whichever thread completes the
            // cluster-wide future.
            Futures.addCallback(nodeInfo.sendRequestToAll(ReplicationFinishedRequest.INSTANCE, Boolean.class, callbackSupplier, false),
                    new FutureCallback() {
                        public void checkResults(final @Nullable List<Boolean> allMerged) {

                            final long count = requestCounter.get();

                            // Example: lastCount 7, counter 7 and replies [true, true] lead to
                            // cleanup; replies [true, false], a null list, or a counter of 8 lead
                            // to another poll.
                            if (allMerged != null && !allMerged.contains(false) && lastCount == count) {
                                // cleanup
                                store.cleanUp();
                                // Clearing the flag lets the next handle call schedule a new
                                // checker.
                                scheduled.set(false);

                            } else {
                                lastCount = count;
                                try {
                                    // Reschedules this same instance, so lastCount carries over
                                    // between polls. If the executor rejects it, no further poll
                                    // runs and the flag stays true, so later handle calls schedule
                                    // none.
                                    executor.schedule(checker, checkInterval, TimeUnit.MILLISECONDS);
                                } catch (final RejectedExecutionException ignored) {
                                    // This happens when we're already shutting down. We can ignore this
                                }
                            }
                        }

                        @Override
                        public void onFailure(final @NotNull Throwable throwable) {
                            // Errors are rethrown. Other failures count as not finished, so the
                            // checker reschedules itself.
                            ThrowableHelper.rethrowIfError(throwable);
                            checkResults(null);
                        }

                        @Override
                        public void onSuccess(final @Nullable Object result) {

                            // The reply is cast to a list of Booleans, one per node; any other
                            // type fails this cast.
                            checkResults((List<Boolean>) result);
                        }
                    }, MoreExecutors.directExecutor());
        }
    }
}
