/*
 * Completes a SharedPublishAvailableRequest that carries no result value. The direct path sets the
 * future to null at once, while handle sends the request on only when the callback target accepts
 * the execution's label and otherwise also sets null.
 */
package app.routing;

import replication.queue.SharedPublishAvailableRequest;

import callback.AdaptiveDelayCallback;
import request.RequestExecution;

import com.hivemq.extension.sdk.api.annotations.NotNull;

public class VoidCallback extends AdaptiveDelayCallback<Void, SharedPublishAvailableRequest> {

    @Override
    public void handleDirect(@NotNull RequestExecution<Void, SharedPublishAvailableRequest> execution) {
        future.set(null);
    }

    @Override
    public void handle(@NotNull RequestExecution<Void, SharedPublishAvailableRequest> execution) {
        if (execution.getCallbackTarget().accepts(execution.getLabel())) {
            sendWithClass(execution, Void.class);
        } else {
            future.set(null);
        }
    }
}
