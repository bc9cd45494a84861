/*
 * Retries an IterationAction put-all request after a delay, but only while its receiver is still
 * reachable. If the receiver for the execution's label is unreachable, the inherited result future
 * is completed with STOP, so the caller ends its iteration instead of waiting on a resend.
 */
package app.handlers;

import callback.AdaptiveDelayCallback;
import callback.IterationAction;
import request.RequestExecution;
import replication.clientsession.ClientSessionPutAllRequestV43;

import com.hivemq.extension.sdk.api.annotations.NotNull;

public class PolicyCheckHandler extends AdaptiveDelayCallback<IterationAction, ClientSessionPutAllRequestV43> {

    @Override
    public void retryLater(@NotNull final RequestExecution<IterationAction, ClientSessionPutAllRequestV43> execution) {
        if (execution.getCallbackTarget().isReachable(execution.getLabel())) {
            sendWithClass(execution, IterationAction.class);
        } else {
            resultFuture.set(IterationAction.STOP);
        }
    }
}
