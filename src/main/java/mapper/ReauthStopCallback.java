package mapper;

import request.RequestExecution;

import callback.AdaptiveDelayCallback;
import callback.IterationAction;

import replication.wrapper.QueueReplicateAllRequest42;

import com.hivemq.extension.sdk.api.annotations.NotNull;

/**
 * Decides how a QueueReplicateAllRequest42 iteration proceeds. An accepted label sends the request
 * through sendRequest with the execution's fallback scheduler; any other label sets the future to
 * STOP without sending anything.
 */
public class ReauthStopCallback extends AdaptiveDelayCallback<IterationAction, QueueReplicateAllRequest42> {

    @Override
    public void handle(@NotNull RequestExecution<IterationAction, QueueReplicateAllRequest42> execution) {
        if (execution.getCallbackTarget().accepts(execution.getLabel())) {
            sendRequest(execution, IterationAction.class, execution.getFallbackScheduler());
        } else {
            future.set(IterationAction.STOP);
        }
    }
}
