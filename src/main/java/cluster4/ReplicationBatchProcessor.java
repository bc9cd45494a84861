/*
 * Limits how many replication batches run at once. Submitted batch callables wait in a FIFO queue
 * and are handed to their own executor only while fewer than requestLimit are in flight. Each
 * start increments inFlight. When the returned future completes, with success or failure, or when
 * the callable throws, inFlight is decremented and the next queued batch is started. submit and
 * onBatchDone are synchronized, so the check, poll and increment in processNext never interleave.
 * Queue length and in-flight count are exposed as gauges, and each batch is timed under its own
 * metric name.
 */
package cluster4;

import config2.ConfigReader;

import app.metrics2.MetricNames;
import app.runtime.ThrowableHelper;

import com.codahale.metrics.Gauge;
import com.codahale.metrics.MetricRegistry;
import com.codahale.metrics.Timer;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.util.concurrent.FutureCallback;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.MoreExecutors;
import com.hivemq.extension.sdk.api.annotations.NotNull;

import java.util.Queue;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.Executor;
import java.util.concurrent.atomic.AtomicInteger;

import javax.inject.Inject;
import javax.inject.Singleton;

import com.hivemq.extension.sdk.api.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Singleton
public class ReplicationBatchProcessor {

    private static final Logger log = LoggerFactory.getLogger(ReplicationBatchProcessor.class);

    /**
     * A batch submitted with metric name "x" is timed under this prefix followed by "x".
     */
    private static final String METRIC_PREFIX = "com.hivemq.internal.replication.batch.";

    @NotNull
    private final MetricRegistry metrics;

    @NotNull
    private final Queue<BatchTask> pendingBatches = new ConcurrentLinkedQueue<>();

    /**
     * Maximum number of batches in flight. With zero or less, processNext never starts anything
     * and submitted batches stay queued.
     */
    private final int requestLimit;

    @VisibleForTesting
    @NotNull
    final AtomicInteger inFlight = new AtomicInteger();

    @Inject
    public ReplicationBatchProcessor(@NotNull final ConfigReader configService, @NotNull final MetricRegistry metrics) {
        this.metrics = metrics;
        requestLimit = configService.getInt("replication.request-limit");
        // MetricRegistry.register throws when a name is already registered, so only one instance
        // can be built per registry.
        metrics.register(MetricNames.PENDING_BATCHES.getName(), (Gauge<Integer>) pendingBatches::size);
        metrics.register(MetricNames.IN_FLIGHT.getName(), (Gauge<Integer>) inFlight::get);
    }

    /**
     * Queues a Callable that returns a future. The Callable is run on the {@code targetExecutor}
     * as soon as fewer batches than the request limit are in flight.
     *
     * @param request        callable batch operation
     * @param targetExecutor target executor
     * @param metricName     name of the timer metric below the batch metric prefix
     */
    public synchronized void submit(@NotNull final Callable<ListenableFuture<Void>> request,
                                    @NotNull final Executor targetExecutor,
                                    @NotNull final String metricName) {
        pendingBatches.add(new BatchTask(request, targetExecutor, metricName));
        // A submit starts at most one batch, and only if a slot is free. Otherwise the task waits
        // until onBatchDone frees a slot.
        processNext();
    }

    private synchronized void onBatchDone() {
        inFlight.decrementAndGet();
        // Each completion frees one slot and starts at most one queued batch, which keeps inFlight
        // at or below requestLimit.
        processNext();
    }

    private void processNext() {
        if (inFlight.get() < requestLimit) {
            final BatchTask current = pendingBatches.poll();
            if (current != null) {
                // The slot is taken under the lock before the work is handed off, so a later call
                // already sees it as used.
                inFlight.incrementAndGet();
                // The work itself runs on the target executor, outside the lock. Only onBatchDone
                // takes the lock again.
                current.executor.execute(() -> {
                    try {
                        // The timer starts before the callable runs, so it covers both building
                        // the future and waiting for it to complete.
                        final Timer.Context timerContext = metrics.timer(METRIC_PREFIX + current.metricName).time();
                        final ListenableFuture<Void> batchFuture = current.work.call();
                        Futures.addCallback(batchFuture, new FutureCallback<Void>() {
                            @Override
                            public void onSuccess(@Nullable Void result) {
                                onBatchDone();
                                timerContext.stop();
                            }

                            @Override
                            public void onFailure(@NotNull Throwable t) {
                                onBatchDone();
                                timerContext.stop();
                                log.error("Exception during replication", t);
                                ThrowableHelper.rethrowIfError(t);
                            }
                        }, MoreExecutors.directExecutor());
                    } catch (Exception e) {
                        onBatchDone();
                        log.error("Exception during replication batch processing ", e);
                    }
                });
            }
        }
    }

    /**
     * Holds the work, the executor that runs it and its timer name while the task waits in the
     * queue.
     */
    private static class BatchTask {

        @NotNull
        final Callable<ListenableFuture<Void>> work;

        @NotNull
        final Executor executor;

        @NotNull
        final String metricName;

        public BatchTask(@NotNull final Callable<ListenableFuture<Void>> request,
                         @NotNull final Executor executor,
                         @NotNull final String metricName) {
            this.work = request;
            this.executor = executor;
            this.metricName = metricName;
        }
    }
}
