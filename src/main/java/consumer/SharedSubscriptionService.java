package consumer;

import com.google.common.util.concurrent.ListenableFuture;
import com.hivemq.extension.sdk.api.annotations.NotNull;

/**
 * The subscriptions of the extension message consumers and the hand-back of the messages they
 * processed. A consumer subscribes like a shared subscription whose group is the consumer.
 */
public interface SharedSubscriptionService {

    @NotNull ListenableFuture<Void> subscribe(@NotNull String consumerId, @NotNull String topicFilter);

    @NotNull ListenableFuture<Void> unsubscribe(@NotNull String consumerId, @NotNull String topicFilter);

    /**
     * Removes the subscriptions of all consumers of this node from the topic tree.
     */
    @NotNull ListenableFuture<Void> unsubscribeAll();

    /**
     * The consumer is done with the message: it no longer counts as in flight.
     */
    void processPublish(@NotNull ConsumerMessage message, @NotNull ConsumerQueue queue);

    /**
     * The message was not consumed (no consumer, or the consumer cancelled it): it no longer
     * counts as in flight.
     */
    void processPublishRejected(@NotNull ConsumerMessage message, @NotNull ConsumerQueue queue);

    /**
     * Forgets what is kept about the given shared subscription.
     */
    void removeSubscriptionState(@NotNull String sharedName);
}
