/*
 * Decides how a QueueReplicateAllRequest40 iteration proceeds. When the callback target accepts
 * the execution's label, the request goes out through sendRequest with the execution's fallback
 * scheduler; otherwise the future is set to STOP without sending.
 */
package mapper;

import request.RequestExecution;

import callback.AdaptiveDelayCallback;
import callback.IterationAction;

import replication.wrapper.QueueReplicateAllRequest40;

import com.hivemq.extension.sdk.api.annotations.NotNull;

public class StopAwareCallback extends AdaptiveDelayCallback<IterationAction, QueueReplicateAllRequest40> {

    @Override
    public void handle(@NotNull RequestExecution<IterationAction, QueueReplicateAllRequest40> execution) {
        if (execution.getCallbackTarget().accepts(execution.getLabel())) {
            sendRequest(execution, IterationAction.class, execution.getFallbackScheduler());
        } else {
            future.set(IterationAction.STOP);
        }
    }
}
