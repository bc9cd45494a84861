package extension;

import com.hivemq.extension.sdk.api.annotations.NotNull;
import com.hivemq.extension.sdk.api.annotations.Nullable;
import minetra.BrabeVexReason;
import publish.PublishMessage;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Where the broker reports a message that it drops, and where the listeners that count or forward
 * dropped messages register: one list for drops at a client, one for drops at a shared
 * subscription and one for drops at a consumer.
 */
public class DroppedMessageRegistry {

    /**
     * Told of one dropped message.
     */
    @FunctionalInterface
    public interface DropListener {
        /**
         * @param id                 the client id, shared subscription or consumer id the message was meant for
         * @param message            the dropped message
         * @param reason             why it was dropped
         * @param qos                the message's QoS number
         * @param sharedSubscription the shared subscription a client got the message through, else null
         */
        void onDrop(@NotNull String id, @NotNull PublishMessage message, @NotNull BrabeVexReason reason, int qos,
                    @Nullable String sharedSubscription);
    }

    private final @NotNull List<DropListener> clientListeners = new CopyOnWriteArrayList<>();
    private final @NotNull List<DropListener> sharedListeners = new CopyOnWriteArrayList<>();
    private final @NotNull List<DropListener> consumerListeners = new CopyOnWriteArrayList<>();

    public void addClientDropListener(final @NotNull DropListener listener) {
        clientListeners.add(listener);
    }

    public void addSharedSubscriptionDropListener(final @NotNull DropListener listener) {
        sharedListeners.add(listener);
    }

    public void addSharedDropListener(final @NotNull DropListener listener) {
        addSharedSubscriptionDropListener(listener);
    }

    public void addConsumerDropListener(final @NotNull DropListener listener) {
        consumerListeners.add(listener);
    }

    public void queueFull(final @NotNull String clientId, final @NotNull PublishMessage message) {
        fire(clientListeners, clientId, message, BrabeVexReason.CLIENT_MESSAGE_QUEUE_FULL, null);
    }

    public void sharedQueueFull(final @NotNull String sharedSubscription, final @NotNull PublishMessage message) {
        fire(sharedListeners, sharedSubscription, message, BrabeVexReason.SHARED_CLIENT_MESSAGE_QUEUE_FULL, null);
    }

    public void consumerQueueFull(final @NotNull String consumerId, final @NotNull PublishMessage message) {
        fire(consumerListeners, consumerId, message, BrabeVexReason.CONSUMER_MESSAGE_QUEUE_FULL, null);
    }

    /**
     * @param used  the QoS 0 bytes in use
     * @param limit the QoS 0 memory limit that was reached
     */
    public void qos0MemoryExceeded(final @NotNull String clientId, final @NotNull PublishMessage message,
                                   final long used, final long limit) {
        fire(clientListeners, clientId, message, BrabeVexReason.QOS_0_MEMORY_EXCEEDED, null);
    }

    public void sharedQos0MemoryExceeded(final @NotNull String sharedSubscription, final @NotNull PublishMessage message,
                                         final long used, final long limit) {
        fire(sharedListeners, sharedSubscription, message, BrabeVexReason.SHARED_QOS_0_MEMORY_EXCEEDED, null);
    }

    /**
     * An expired message that could not be forwarded to the expired-messages topic.
     */
    public void dropExpiredMessage(final @NotNull String clientId, final @NotNull PublishMessage message,
                                   final @Nullable String sharedSubscription) {
        fire(clientListeners, clientId, message, BrabeVexReason.INTERNAL_ERROR, sharedSubscription);
    }

    /**
     * A publish that could not be queued for the client.
     */
    public void messageDropped(final @NotNull String clientId, final @NotNull PublishMessage message, final boolean retained) {
        fire(clientListeners, clientId, message, BrabeVexReason.INTERNAL_ERROR, null);
    }

    private static void fire(final @NotNull List<DropListener> listeners, final @NotNull String id,
                             final @NotNull PublishMessage message, final @NotNull BrabeVexReason reason,
                             final @Nullable String sharedSubscription) {
        final int qos = message.getQos().getQosNumber();
        for (final DropListener listener : listeners) {
            listener.onDrop(id, message, reason, qos, sharedSubscription);
        }
    }
}
