/*
 * Retries an IterationAction request after a delay, but only while its receiver is still
 * reachable. If the receiver for the execution's label cannot be reached, the inherited result
 * future is completed with STOP, so the caller ends its iteration instead of waiting on a resend.
 */
package app.handlers;

import session.request.ClientSessionPutAllRequest44;
import callback.AdaptiveDelayCallback;
import callback.IterationAction;
import request.RequestExecution;

import com.hivemq.extension.sdk.api.annotations.NotNull;

public class CheckedRequestHandler extends AdaptiveDelayCallback<IterationAction, ClientSessionPutAllRequest44> {

    @Override
    public void retryLater(@NotNull final RequestExecution<IterationAction, ClientSessionPutAllRequest44> excContext) {
        if (excContext.getCallbackTarget().isReachable(excContext.getLabel())) {
            sendWithClass(excContext, IterationAction.class);
        } else {
            resultFuture.set(IterationAction.STOP);
        }
    }
}
