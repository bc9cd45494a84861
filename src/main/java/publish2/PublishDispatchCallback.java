/*
 * Counts the subscribers found for a publish and decides its result. With none, the message is
 * recorded as dead, a no-subscriber counter is bumped and the future gets NO_MATCHING_SUBSCRIBERS.
 * Otherwise the publish goes to service.sendToSharedSubscriptions, and the send's result is handed
 * to a PublishResultCallback together with DELIVERED and the count. The service's
 * acknowledgeAfterPersistence flag decides whether DELIVERED is set here before the send or not at
 * all here. A failed lookup sets FAILED with count 0.
 */
package publish2;

import app.mqtt.response.DeliveryStatus;
import app.replication.providers.SplitSubscriptions;
import app.runtime.ThrowableHelper;
import com.google.common.util.concurrent.FutureCallback;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.MoreExecutors;
import com.google.common.util.concurrent.SettableFuture;
import com.hivemq.extension.sdk.api.annotations.NotNull;
import com.hivemq.extension.sdk.api.annotations.Nullable;
import publish.PublishMessage;

/**
 * Receives the subscribers of a publish's topic and hands the publish to them. The result goes to
 * the publish future: at once, or after delivery when acknowledge-after-persistence is on (see
 * {@link PublishResultCallback}).
 */
class PublishDispatchCallback implements FutureCallback<SplitSubscriptions> {

    final @NotNull PublishService2 service;
    final @NotNull PublishMessage message;
    final @Nullable String clientId;
    final @NotNull SettableFuture<PublishService2.PublishResult> future;
    /**
     * The client id, or the thread name when the publish has no client, so a sender is always
     * named.
     */
    final @NotNull String publisherId;

    PublishDispatchCallback(
            final @NotNull PublishService2 service,
            final @NotNull PublishMessage message,
            final @Nullable String clientId,
            final @NotNull SettableFuture<PublishService2.PublishResult> future,
            final @NotNull String threadName) {
        this.service = service;
        this.message = message;
        this.clientId = clientId;
        this.future = future;
        this.publisherId = clientId != null ? clientId : threadName;
    }

    @Override
    public void onSuccess(final @Nullable SplitSubscriptions subscriptions) {
        // Shared subscriptions count once per key, not per member: 3 non-shared subscriptions and
        // 2 shared keys give 5. A null result counts as 0, which also keeps null from reaching
        // sendToSharedSubscriptions below.
        final int count = subscriptions == null ? 0
                : subscriptions.getNonSharedSubscriptions().size() + subscriptions.getSharedSubscriptionKeys().size();
        if (count == 0) {
            service.subscriptionMetrics.handleDeadMessage(message, clientId);
            service.metricRegistry.noMatchingSubscribers().inc();
            future.set(new PublishService2.PublishResult(DeliveryStatus.NO_MATCHING_SUBSCRIBERS, 0));
            return;
        }
        // With the flag off, the caller learns DELIVERED and the count before any send finishes;
        // the send below runs either way.
        if (!service.acknowledgeAfterPersistence) {
            future.set(new PublishService2.PublishResult(DeliveryStatus.DELIVERED, count));
        }
        Futures.addCallback(
                service.sendToSharedSubscriptions(subscriptions, clientId, message, publisherId),
                new PublishResultCallback(this, DeliveryStatus.DELIVERED, count),
                MoreExecutors.directExecutor());
    }

    @Override
    public void onFailure(final @NotNull Throwable t) {
        ThrowableHelper.logError("Exception while looking up the subscribers of topic " + message.getTopic() + ".", t);
        future.set(new PublishService2.PublishResult(DeliveryStatus.FAILED, 0));
    }
}
