/*
 * Worker loop that takes queued messages one at a time and hands each to the extension consumer
 * registered for its consumer id. It then reports the outcome to the shared subscription service:
 * processPublish when the message was handled, failed or timed out, and processPublishRejected
 * when the consumer is gone or the extension cancelled. Each consumer call runs with the
 * consumer's class loader as the context class loader. For async outputs the outcome is settled in
 * a callback on the thread that completes the future, while the loop moves on. Global and
 * per-consumer counters record each outcome.
 */
package consumer.processing;

import com.codahale.metrics.Counter;
import com.codahale.metrics.MetricRegistry;
import com.google.common.base.Preconditions;
import com.google.common.util.concurrent.FutureCallback;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.MoreExecutors;
import com.hivemq.extension.sdk.api.annotations.NotNull;
import com.hivemq.extension.sdk.api.annotations.Nullable;
import com.hivemq.extension.sdk.api.services.consumer.MessageConsumer;

import consumer.ConsumerMessage;
import consumer.ConsumerQueue;
import consumer.SharedSubscriptionService;

import consumer.api.ConsumerOutputImpl;
import consumer.api.PublishConsumerInput;

import app.metrics2.MetricNames;

import app.runtime.ThrowableHelper;

import auth.AuthContext;

import java.util.concurrent.atomic.AtomicBoolean;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ConsumerMessageProcessor implements Runnable {

    private static final Logger logger = LoggerFactory.getLogger(ConsumerMessageProcessor.class);

    /**
     * Checked only at the top of each iteration, so a thread blocked in take keeps waiting until a
     * message arrives or it is interrupted.
     */
    private final AtomicBoolean stopped = new AtomicBoolean(false);

    @NotNull
    private final Counter droppedCounter;
    @NotNull
    private final Counter systemCanceledCounter;
    @NotNull
    private final Counter failedCounter;
    @NotNull
    private final MetricRegistry metricRegistry;
    @NotNull
    private final ConsumerQueue messageQueue;
    @NotNull
    private final AuthContext executionContext;
    @NotNull
    private final SharedSubscriptionService deliveryHandler;

    ConsumerMessageProcessor(
            final @NotNull ConsumerQueue messageQueue,
            final @NotNull AuthContext executionContext,
            final @NotNull SharedSubscriptionService deliveryHandler,
            final @NotNull MetricRegistry metricRegistry) {

        this.messageQueue = messageQueue;
        this.executionContext = executionContext;
        this.deliveryHandler = deliveryHandler;
        // Shared counters are looked up once here; per-consumer counters are fetched per message
        // because their names contain the consumer id.
        droppedCounter = metricRegistry.counter(MetricNames.CONSUMER_MESSAGES_DROPPED.metricName());
        systemCanceledCounter = metricRegistry.counter(MetricNames.CONSUMER_MESSAGES_CANCELED_SYSTEM.metricName());
        failedCounter = metricRegistry.counter(MetricNames.CONSUMER_MESSAGES_FAILED.metricName());
        this.metricRegistry = metricRegistry;
    }

    @Override
    public void run() {
        while (!stopped.get()) {
            try {
                //wait until a message is ready to be processed
                final ConsumerMessage message = messageQueue.take();
                // The consumer may have been removed after the message was queued.
                MessageConsumer consumer = messageQueue.getConsumer(message.getConsumerId());
                //check if the consumer is still in place
                if (consumer == null) {
                    // With no consumer, the message is rejected rather than committed and is
                    // counted as system-cancelled for its consumer id.
                    deliveryHandler.processPublishRejected(message, messageQueue);
                    getSystemCanceledCounter(message).inc();
                    continue;
                }

                // Fetched before consume so the sync, async and exception paths all increment the
                // same counter.
                final Counter processedCounter = getProcessedCounter(message);

                final ClassLoader originalClassLoader = Thread.currentThread().getContextClassLoader();
                // Set before the output is created and consume is called; the finally below
                // restores the original loader on both the normal and the throwing path.
                Thread.currentThread().setContextClassLoader(consumer.getClass().getClassLoader());
                final ConsumerOutputImpl output = new ConsumerOutputImpl(executionContext);
                try {
                    consumer.consume(new PublishConsumerInput(message.getMessage()), output);
                } catch (final Throwable e) {
                    // A throwing consumer gets its message counted as failed, exceptional, dropped
                    // and processed. The message is still passed to processPublish, not rejected.
                    logger.error("This message will be dropped because of an uncaught exception is thrown in " +
                            "extension consumer '" + message.getConsumerId() + "', Extensions are " +
                            "responsible on their own to handle exceptions.", e);
                    failedCounter.inc();
                    getExceptionalCounter(message).inc();
                    //continue to process the next message, the current message is dropped
                    deliveryHandler.processPublish(message, messageQueue);
                    //only Errors are rethrown, Exceptions are swallowed
                    droppedCounter.inc();
                    processedCounter.inc();
                    // Errors are rethrown only after the bookkeeping. The outer handler catches
                    // the Error, logs it again and rethrows it out of run, which ends this worker.
                    // Other throwables are swallowed here.
                    ThrowableHelper.rethrowIfError(e);
                    continue;
                } finally {
                    Thread.currentThread().setContextClassLoader(originalClassLoader);
                }

                // In async mode the loop does not wait: later messages may be taken before this
                // one's callback settles it.
                if (output.isAsync()) {
                    Futures.addCallback(Preconditions.checkNotNull(output.getAsyncFuture()), new FutureCallback<Boolean>() {
                        @Override
                        public void onSuccess(@Nullable final Boolean result) {
                            // A false result marks a timeout and adds to the timed-out and
                            // system-cancelled counters. Processing then still falls through to
                            // the branch below. For example, false with no cancellation raises the
                            // timed-out, system-cancelled, dropped and processed counters, then
                            // commits.
                            if (result != null && !result) {
                                getTimedOutCounter(message).inc();
                                systemCanceledCounter.inc();
                            }

                            // The cancel flag is read only once the async future has completed.
                            if (output.isCancelled()) {
                                getExtensionCanceledCounter(message).inc();
                                //continue to process the next messages, the current message is canceled
                                deliveryHandler.processPublishRejected(message, messageQueue);
                            } else {
                                droppedCounter.inc();
                                processedCounter.inc();
                                //continue to process the next messages, the current message will be committed
                                deliveryHandler.processPublish(message, messageQueue);
                            }
                        }

                        @Override
                        public void onFailure(final @NotNull Throwable e) {
                            // A failed async future is counted like a throwing consumer, except
                            // for the exceptional counter, and is still committed through
                            // processPublish.
                            droppedCounter.inc();
                            processedCounter.inc();
                            failedCounter.inc();
                            logger.error("Uncaught exception while processing message for extension consumers", e);
                            deliveryHandler.processPublish(message, messageQueue);
                        }
                    }, MoreExecutors.directExecutor());
                    continue;
                }
                // A synchronous cancellation rejects the message and raises neither the dropped
                // nor the processed counter.
                if (output.isCancelled()) {
                    getExtensionCanceledCounter(message).inc();
                    deliveryHandler.processPublishRejected(message, messageQueue);
                    continue;
                }
                // A normal synchronous result raises the global dropped counter and this
                // consumer's processed counter before committing.
                droppedCounter.inc();
                processedCounter.inc();
                //continue to process the next messages
                deliveryHandler.processPublish(message, messageQueue);
            } catch (InterruptedException e) {
                // The interrupt alone does not end the worker; the loop re-checks stopped, so stop
                // followed by an interrupt is needed to leave a blocked take.
                continue;
            } catch (final Throwable e) {
                logger.error("Uncaught exception while processing messages for extension consumers",
                        e);
                // Non-Error throwables are logged and the loop goes on; Errors leave run.
                ThrowableHelper.rethrowIfError(e);
            }
        }
    }

    /**
     * Counter names embed the consumer id, so consumer "c1" uses "...async.timed-out.c1.count".
     * The registry returns the existing counter for a name or creates one.
     */
    private @NotNull Counter getTimedOutCounter(final @NotNull ConsumerMessage message) {
        return metricRegistry.counter("com.hivemq.extension.consumer.messages.async.timed-out."
                + message.getConsumerId() + ".count");
    }

    private @NotNull Counter getExceptionalCounter(final @NotNull ConsumerMessage message) {
        return metricRegistry.counter("com.hivemq.extension.consumer.messages.exceptional."
                + message.getConsumerId() + ".count");
    }

    private @NotNull Counter getProcessedCounter(final @NotNull ConsumerMessage message) {
        return metricRegistry.counter("com.hivemq.extension.consumer.messages.processed."
                + message.getConsumerId() + ".count");
    }

    private @NotNull Counter getSystemCanceledCounter(final @NotNull ConsumerMessage message) {
        return metricRegistry.counter("com.hivemq.extension.consumer.messages.canceled.system."
                + message.getConsumerId() + ".count");
    }

    private @NotNull Counter getExtensionCanceledCounter(final @NotNull ConsumerMessage message) {
        return metricRegistry.counter("com.hivemq.extension.consumer.messages.canceled.extension."
                + message.getConsumerId() + ".count");
    }

    /**
     * Only sets the flag without interrupting; the thread leaves after the current iteration, or
     * after take next returns.
     */
    public void stop() {
        stopped.set(true);
    }
}
