package publish.credit;

import com.hivemq.extension.sdk.api.annotations.NotNull;

import publish.PublishMessage;

import io.netty.channel.Channel;

/**
 * ThrottlingCreditService prices publishes from recorded costs and pauses reads. NoOpCreditService
 * ignores every call and prices at 0.
 */
public interface CreditService {

    /**
     * Records a publishes cost. This is later used to calculate our publishes average.
     *
     * @param publish       the publish to record
     * @param subscriptions the number of subscriptions that will receive the publish
     */
    void recordPublishCost(final @NotNull PublishMessage publish, int subscriptions);

    /**
     * Removes a client from the credit service.
     *
     * @param channel the clients channel.
     */
    void removeClient(final @NotNull Channel channel);

    /**
     * Consumes the credits needed to process a given publish from the clients credits stored in the service.
     *
     * @param channel the client channel
     * @param publish the publish to consume for
     */
    void consumeCredits(final @NotNull Channel channel, final @NotNull PublishMessage publish);

    /**
     * Returns the amount of credits needed to process a given publish.
     *
     * @param publish the publish
     * @return the amount of credits needed
     */
    int getPublishCost(final @NotNull PublishMessage publish);
}
