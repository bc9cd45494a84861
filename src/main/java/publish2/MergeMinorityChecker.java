/*
 * Completes one subscriber's acknowledgement future from the outcome of sending a publish to it.
 * Each callback sets ackFuture once: the response's ack on success, or FAILED when the response is
 * null or the send throws, after logging the topic and subscriber.
 */
package publish2;

import app.mqtt.response.PublishAck;
import app.mqtt.response.PublishResponse;
import app.runtime.ThrowableHelper;
import com.google.common.util.concurrent.FutureCallback;
import com.google.common.util.concurrent.SettableFuture;
import com.hivemq.extension.sdk.api.annotations.NotNull;
import com.hivemq.extension.sdk.api.annotations.Nullable;
import publish.PublishMessage;

/**
 * Turns the answer to a publish sent for one subscriber into that subscriber's acknowledgement; a
 * failed send or a missing answer counts as FAILED.
 */
class MergeMinorityChecker implements FutureCallback<PublishResponse> {

    /**
     * Used only to name the receiver in the failure log.
     */
    private final @NotNull String subscriber;
    private final @NotNull PublishMessage publish;
    private final @NotNull SettableFuture<PublishAck> ackFuture;

    MergeMinorityChecker(
            final @NotNull String subscriber,
            final @NotNull PublishMessage publish,
            final @NotNull SettableFuture<PublishAck> ackFuture) {
        this.subscriber = subscriber;
        this.publish = publish;
        this.ackFuture = ackFuture;
    }

    @Override
    public void onSuccess(final @Nullable PublishResponse response) {
        // A null response has no ack to read, so it is taken as FAILED rather than dereferenced.
        ackFuture.set(response == null ? PublishAck.FAILED : response.getAck());
    }

    @Override
    public void onFailure(final @NotNull Throwable t) {
        ThrowableHelper.logError("Could not send the publish on topic " + publish.getTopic() + " to " + subscriber + ".", t);
        // The future is completed even on failure, so whoever waits on this subscriber's ack is
        // not left pending.
        ackFuture.set(PublishAck.FAILED);
    }
}
