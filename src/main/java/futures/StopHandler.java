/*
 * Decides for each execution whether a segment replication request is sent. If the callback target
 * has the execution label as a key, it sends expecting an IterationAction reply. Otherwise it
 * completes the result with IterationAction.STOP without sending anything.
 */
package futures;

import app.topictree.TopicTreeReplicateSegmentRequest;

import com.hivemq.extension.sdk.api.annotations.NotNull;

import callback.AdaptiveDelayCallback;
import callback.IterationAction;
import request.RequestExecution;

public class StopHandler extends AdaptiveDelayCallback<IterationAction, TopicTreeReplicateSegmentRequest> {

    @Override
    public void handle(final @NotNull RequestExecution<IterationAction, TopicTreeReplicateSegmentRequest> execution) {
        if (execution.getCallbackTarget().hasKey(execution.getLabel())) {
            this.sendWithClass(execution, IterationAction.class);
        } else {
            this.resultFuture.set(IterationAction.STOP);
        }
    }
}
