package publish2;

import com.google.common.util.concurrent.ListenableFuture;
import com.hivemq.extension.sdk.api.annotations.NotNull;
import com.hivemq.extension.sdk.api.annotations.Nullable;

import publish.PublishMessage;

/**
 * Entry point for publishing. publish also sets the delivery-pending flag and handles the retained
 * store. publishToSubscribers only delivers to subscribers.
 */
public interface PublishInterceptor {

    /**
     * Publishes the given PUBLISH message.
     * <ul>
     *     <li>Sets the property {@link PublishMessage#setDeliveryPending(boolean)} to {@code false}.</li>
     *     <li>If the flag {@link PublishMessage#isRetain()} is set, stores the message in the retained message
     *     store, or deletes the retained message of the topic if the payload is empty.</li>
     *     <li>Sends the message to all subscribers</li>
     * </ul>
     *
     * @param publishMessage The PUBLISH message that should be sent.
     * @param publisherId A string identifying the publisher
     * @return A {@link ListenableFuture}. Results in a {@link PublishService2.PublishResult}.
     */
    @NotNull
    ListenableFuture<PublishService2.PublishResult> publish(@NotNull PublishMessage publishMessage, @Nullable String publisherId);
    /**
     * Publishes the given PUBLISH message to its subscribers.
     *
     * @param publishMessage The PUBLISH message that should be sent.
     * @param publisherId A string identifying the publisher
     * @return A {@link ListenableFuture}. Results in a {@link PublishService2.PublishResult}.
     */
    @NotNull
    ListenableFuture<PublishService2.PublishResult> publishToSubscribers(@NotNull final PublishMessage publishMessage, @Nullable final String publisherId);
}
