/*
 * Contract for a holder of consumer queues that also accepts consumer registration and removal by
 * id.
 */
package consumer;

import com.google.common.collect.ImmutableList;
import com.hivemq.extension.sdk.api.annotations.NotNull;

public interface ConsumerQueueRegistry {

    @NotNull ImmutableList<ConsumerQueue> getQueues();

    void registerConsumer(final @NotNull String consumerId, final @NotNull ConsumerRegistration consumer);

    void unregisterConsumer(final @NotNull String consumerId);
}
