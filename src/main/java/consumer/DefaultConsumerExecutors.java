package consumer;

import app.runtime.ThreadFactories;
import com.google.common.collect.ImmutableList;
import com.hivemq.extension.sdk.api.annotations.NotNull;
import consumer.processing.ConsumerMessageProcessor;
import consumer.processing.ConsumerMessageProcessorFactory;

import javax.annotation.PreDestroy;
import javax.inject.Inject;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The message queues of the extension consumers, one per processor thread (as many as there are
 * processors). Each queue is drained by a {@link ConsumerMessageProcessor}; every consumer is
 * registered with every queue, and a message goes to the queue of its shard.
 */
public class DefaultConsumerExecutors implements ConsumerQueueRegistry {

    private final @NotNull ImmutableList<ConsumerQueue> queues;
    private final @NotNull ImmutableList<ConsumerMessageProcessor> processors;
    private final @NotNull ExecutorService executor;

    @Inject
    public DefaultConsumerExecutors(final @NotNull ConsumerMessageProcessorFactory processorFactory) {
        final int threads = Math.max(1, Runtime.getRuntime().availableProcessors());
        final ImmutableList.Builder<ConsumerQueue> queueBuilder = ImmutableList.builder();
        final ImmutableList.Builder<ConsumerMessageProcessor> processorBuilder = ImmutableList.builder();
        executor = Executors.newFixedThreadPool(threads, ThreadFactories.named("extension-consumer-%d"));
        for (int i = 0; i < threads; i++) {
            final ConsumerQueue queue = new ConsumerQueueImpl();
            final ConsumerMessageProcessor processor = processorFactory.create(queue);
            queueBuilder.add(queue);
            processorBuilder.add(processor);
            executor.execute(processor);
        }
        queues = queueBuilder.build();
        processors = processorBuilder.build();
    }

    @Override
    public @NotNull ImmutableList<ConsumerQueue> getQueues() {
        return queues;
    }

    /**
     * The queue that takes the messages of the given shard, so that the messages of one shard are
     * processed in order.
     */
    public @NotNull ConsumerQueue queueFor(final @NotNull String shard) {
        return queues.get(Math.floorMod(shard.hashCode(), queues.size()));
    }

    public void enqueue(final @NotNull ConsumerMessage message) {
        queueFor(message.getShard()).enqueue(message);
    }

    @Override
    public void registerConsumer(final @NotNull String consumerId, final @NotNull ConsumerRegistration consumer) {
        for (final ConsumerQueue queue : queues) {
            queue.registerConsumer(consumerId, consumer);
        }
    }

    @Override
    public void unregisterConsumer(final @NotNull String consumerId) {
        for (final ConsumerQueue queue : queues) {
            queue.unregisterConsumer(consumerId);
        }
    }

    @PreDestroy
    public void shutdown() {
        for (final ConsumerMessageProcessor processor : processors) {
            processor.stop();
        }
        executor.shutdownNow();
    }
}
