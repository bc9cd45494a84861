/*
 * Decides how a QueueReplicateAllRequest41 iteration proceeds. If the callback target accepts the
 * execution's label, the request is sent through sendRequest with the execution's fallback
 * scheduler; otherwise the future is set to STOP, so an unaccepted label never sends.
 */
package mapper;

import request.RequestExecution;

import callback.AdaptiveDelayCallback;
import callback.IterationAction;

import replication.wrapper.QueueReplicateAllRequest41;

import com.hivemq.extension.sdk.api.annotations.NotNull;

public class DisconnectStopCallback extends AdaptiveDelayCallback<IterationAction, QueueReplicateAllRequest41> {

    @Override
    public void handle(@NotNull RequestExecution<IterationAction, QueueReplicateAllRequest41> execution) {
        if (execution.getCallbackTarget().accepts(execution.getLabel())) {
            sendRequest(execution, IterationAction.class, execution.getFallbackScheduler());
        } else {
            future.set(IterationAction.STOP);
        }
    }
}
