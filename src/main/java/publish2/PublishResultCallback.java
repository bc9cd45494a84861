/*
 * Turns the acks of one publish distribution into a PublishResult on the dispatch callback's
 * future. If no ack shows a reached subscriber, the message is handed to the dead-message
 * forwarder and counted in metrics, and its status becomes NO_MATCHING_SUBSCRIBERS. A failure is
 * logged and reported as FAILED. This callback sets the future only when
 * acknowledge-after-persistence is on.
 */
package publish2;

import com.google.common.util.concurrent.FutureCallback;
import com.hivemq.extension.sdk.api.annotations.NotNull;
import com.hivemq.extension.sdk.api.annotations.Nullable;

import app.mqtt.response.DeliveryStatus;
import app.mqtt.response.PublishAck;
import app.runtime.ThrowableHelper;

import java.util.List;

class PublishResultCallback implements FutureCallback<List<PublishAck>> {
    /**
     * Status reported when the acks show at least one reached subscriber, or when acks is null.
     */
    final DeliveryStatus status;
    final int count;
    final PublishDispatchCallback callback;

    PublishResultCallback(PublishDispatchCallback callback, DeliveryStatus status, int count) {
        this.callback = callback;
        this.status = status;
        this.count = count;
    }

    @Override
    public void onSuccess(@Nullable List<PublishAck> acks) {
        DeliveryStatus resultStatus = status;

        if (acks != null) {
            // An ack counts as a reached subscriber unless it is NOT_CONNECTED or FAILED, so an
            // empty list or [NOT_CONNECTED, FAILED] has no subscribers.
            boolean hasSubs = acks
                    .stream()
                    .anyMatch(ack -> ack != PublishAck.NOT_CONNECTED && ack != PublishAck.FAILED);

            if (!hasSubs) {
                callback.service.subscriptionMetrics.handleDeadMessage(callback.message, callback.clientId);
                callback.service.metricRegistry.noMatchingSubscribers().inc();
                resultStatus = DeliveryStatus.NO_MATCHING_SUBSCRIBERS;
            }
        }
        if (callback.service.acknowledgeAfterPersistence) {
            callback.future.set(new PublishService2.PublishResult(resultStatus, count));
        }
    }

    @Override
    public void onFailure(@NotNull Throwable t) {
        ThrowableHelper.logError("Exception during publish process of message for topic " + callback.message.getTopic() + " with message id"
                + callback.message.getMessageId() + ".", t);
        if (callback.service.acknowledgeAfterPersistence) {
            callback.future.set(new PublishService2.PublishResult(DeliveryStatus.FAILED, count));
        }
    }
}
