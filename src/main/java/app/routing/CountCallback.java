/*
 * Resolves a shared-queue size request to an IntValueHolder, either by sending it on through the
 * inherited AdaptiveDelayCallback machinery or by answering it locally.
 */
package app.routing;

import replication.queue.IntValueHolder;
import replication.queue.SharedSizeCollectRequest;

import callback.AdaptiveDelayCallback;
import request.RequestExecution;

import com.hivemq.extension.sdk.api.annotations.NotNull;

public class CountCallback extends AdaptiveDelayCallback<IntValueHolder, SharedSizeCollectRequest> {

    @Override
    public void handle(@NotNull RequestExecution<IntValueHolder, SharedSizeCollectRequest> execution) {
        if (execution.getCallbackTarget().accepts(execution.getLabel())) {
            sendWithClass(execution, IntValueHolder.class);
        } else {
            // A label the callback target does not accept yields a count of zero rather than an
            // error, and nothing is sent.
            future.set(new IntValueHolder(0));
        }
    }
}
