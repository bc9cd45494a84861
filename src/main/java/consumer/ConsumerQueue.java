/*
 * Contract for a queue of consumer messages that also looks up consumer instances and counts
 * in-flight messages per consumer and per shard. enqueue and take hand messages from producers to
 * workers. Each increment must be paired with a decrement so the counts fall back to zero.
 */
package consumer;

import com.hivemq.extension.sdk.api.annotations.NotNull;
import com.hivemq.extension.sdk.api.annotations.Nullable;
import com.hivemq.extension.sdk.api.services.consumer.MessageConsumer;

public interface ConsumerQueue {

    void enqueue(final @NotNull ConsumerMessage message);

    void registerConsumer(final @NotNull String consumerId, final @NotNull ConsumerRegistration consumer);

    void unregisterConsumer(final @NotNull String consumerId);

    @NotNull ConsumerMessage take() throws InterruptedException;

    @Nullable MessageConsumer getConsumer(final @NotNull String consumerId);

    void incrementInflight(final @NotNull String consumerId, final @NotNull String shard);

    void decrementInflight(final @NotNull String consumerId, final @NotNull String shard);

    int getInflightCount(final @NotNull String consumerId);

    int getShardInflight(final @NotNull String shard);

    long countShards(final @NotNull String consumerId);
}
