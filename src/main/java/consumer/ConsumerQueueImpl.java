/*
 * Holds one unbounded blocking queue of messages, fed by enqueue and drained by workers that block
 * in take. Registrations are stored when registered. The first getConsumer call for an id creates
 * the instance through the provider, runs init under the consumer's class loader and caches it,
 * and unregisterConsumer runs destroy on a cached instance. In-flight counts per consumer and per
 * shard rise on enqueue and fall on decrementInflight, and an entry is removed when its count
 * reaches zero.
 */
package consumer;

import com.hivemq.extension.sdk.api.annotations.NotNull;
import com.hivemq.extension.sdk.api.annotations.Nullable;
import com.hivemq.extension.sdk.api.services.consumer.MessageConsumer;

import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ConsumerQueueImpl implements ConsumerQueue {

    private static final Logger logger = LoggerFactory.getLogger(ConsumerQueueImpl.class);

    /**
     * The queue has no capacity bound, so offer only fails at Integer.MAX_VALUE elements.
     */
    private final @NotNull BlockingQueue<ConsumerMessage> messageQueue = new LinkedBlockingQueue<>();
    private final Map<String, MessageConsumer> consumers = new ConcurrentHashMap<>();
    private final Map<String, ConsumerRegistration> registrations = new ConcurrentHashMap<>();
    private final Map<String, Integer> inflightPerConsumer = new ConcurrentHashMap<>();
    private final Map<String, Integer> inflightPerShard = new ConcurrentHashMap<>();

    @Override
    public void enqueue(final @NotNull ConsumerMessage message) {
        // Counts are raised before the message is offered, so a worker that takes it at once and
        // decrements afterwards always finds the entries present.
        incrementInflight(message.getConsumerId(), message.getShard());
        messageQueue.offer(message);
    }

    @Override
    public void registerConsumer(final @NotNull String consumerId, final @NotNull ConsumerRegistration registration) {
        registrations.put(consumerId, registration);
    }

    @Override
    public void unregisterConsumer(final @NotNull String consumerId) {
        // destroy runs only for an instance that was actually created, since a registration never
        // requested through getConsumer has no cached instance.
        final ConsumerRegistration registration = registrations.remove(consumerId);
        final MessageConsumer consumer = consumers.remove(consumerId);
        if (registration != null && consumer != null) {
            // The context class loader is switched to the consumer class's loader for destroy and
            // restored in the finally block.
            final ClassLoader cl = consumer.getClass().getClassLoader();
            final ClassLoader original = Thread.currentThread().getContextClassLoader();
            try {
                Thread.currentThread().setContextClassLoader(cl);
                try {
                    consumer.destroy(registration.getOptions());
                } catch (final Exception e) {
                    logger.error(
                            "Uncaught exception thrown in method 'destroy' for extension consumer '" + consumerId +
                                    "', Extensions are responsible on their own to handle exceptions.",
                            e);
                }
            } finally {
                Thread.currentThread().setContextClassLoader(original);
            }
        }
    }

    @Override
    public @NotNull ConsumerMessage take() throws InterruptedException {
        return messageQueue.take();
    }

    @Override
    public synchronized @Nullable MessageConsumer getConsumer(final @NotNull String consumerId) {
        MessageConsumer consumer = consumers.get(consumerId);
        if (consumer != null) {
            return consumer;
        }
        final ConsumerRegistration registration = registrations.get(consumerId);
        if (registration != null) {
            final ClassLoader cl = registration.getProvider().getClass().getClassLoader();
            final ClassLoader original = Thread.currentThread().getContextClassLoader();
            try {
                Thread.currentThread().setContextClassLoader(cl);
                consumer = registration.getProvider().get();
                // A null provider result or a failing init returns null without caching anything,
                // so the next call for that id tries the provider again.
                if (consumer == null) {
                    logger.error("Consumer provider for extension consumer '" + consumerId + "', returned a null value. Messages for this consumer will be ignored.");
                    return null;
                }
                // Initialize consumer
                try {
                    consumer.init(registration.getOptions());
                } catch (final Exception e) {
                    logger.error("Uncaught exception thrown in method 'init' for extension consumer '" + consumerId + "', Extensions are responsible on their own to handle exceptions.", e);
                    return null;
                }
            } finally {
                Thread.currentThread().setContextClassLoader(original);
            }
            consumers.put(consumerId, consumer);
            return consumer;
        }
        return null;
    }

    @Override
    public void incrementInflight(final @NotNull String consumerId, final @NotNull String shard) {
        // compute on a ConcurrentHashMap is atomic per key. A missing entry starts at 1.
        inflightPerConsumer.compute(consumerId, (k, v) -> v == null ? 1 : v + 1);
        inflightPerShard.compute(shard, (k, v) -> v == null ? 1 : v + 1);
    }

    @Override
    public void decrementInflight(final @NotNull String consumerId, final @NotNull String shard) {
        if (!this.inflightPerConsumer.containsKey(consumerId)) {
            logger.error(String.format("ConsumerId %s not found on inflightDecrement.", consumerId));
        }
        // A count of 2 becomes 1, and a count of 1 removes the entry, so getInflightCount falls
        // back to 0. A missing entry is logged and stays absent, so counts never go below zero.
        this.inflightPerConsumer.computeIfPresent(consumerId, (k, v) -> v == 1 ? null : v - 1);
        if (!this.inflightPerShard.containsKey(shard)) {
            logger.error(String.format("Shard %s not found on inflightDecrement.", shard));
        }
        this.inflightPerShard.computeIfPresent(shard, (k, v) -> v == 1 ? null : v - 1);
    }

    @Override
    public int getInflightCount(final @NotNull String consumerId) {
        return inflightPerConsumer.getOrDefault(consumerId, 0);
    }

    @Override
    public int getShardInflight(final @NotNull String shard) {
        return this.inflightPerShard.getOrDefault(shard, 0);
    }

    /**
     * Counts the shard keys that currently have in-flight messages and whose text between the
     * "consumer#" prefix and the first "/" equals the id. For example, "consumer#orders/3" matches
     * "orders". Shards with nothing in flight have no key and are not counted.
     */
    @Override
    public long countShards(final @NotNull String consumerId) {
        return this.inflightPerShard.keySet().stream()
                .map(k -> k.substring("consumer#".length(), k.indexOf("/")))
                .filter(consumerId::equals)
                .count();
    }

}
