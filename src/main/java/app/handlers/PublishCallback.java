/*
 * Reports the result of a client-connected request into the result future of a
 * ForwardingRequestCallback context. The response carries no value, so success completes that
 * future with OperationResult.SUCCESS, while error, failure and denial complete it exceptionally.
 * A retry re-creates the session through the context's forwarder using the original client id,
 * clean-start flag, node id, timestamp and connection info. The context is passed as the callback,
 * so repeated attempts feed the same future.
 */
package app.handlers;

import callback.RetryingCallback;
import app.cluster.ForwardingRequestCallback;
import request.RequestExecution;
import responses.ResponseStatus;
import session.request.ClientConnectedBasicRequest;
import session.request.OperationResult;
import exceptions.ErrorResponseException;
import exceptions.RequestDeniedException;

import com.hivemq.extension.sdk.api.annotations.NotNull;
import com.hivemq.extension.sdk.api.annotations.Nullable;

public class PublishCallback extends RetryingCallback<Void, ClientConnectedBasicRequest> {

    private final @NotNull ForwardingRequestCallback context;

    public PublishCallback(@NotNull ForwardingRequestCallback context) {
        this.context = context;
    }

    @Override
    public void onSuccess(@Nullable final Void response) {
        // The Void response is ignored, and any successful reply maps to SUCCESS.
        context.getResultFuture().set(OperationResult.SUCCESS);
    }

    @Override
    public void retry(@NotNull final RequestExecution<Void, ClientConnectedBasicRequest> exec) {

        final ClientConnectedBasicRequest request = exec.getRequest();

        // The receiver key is recomputed from the request name on every retry instead of reusing
        // the execution's label.
        final String newReceiver = context.getForwarder().buildKey(request.getRequestName());

        // retry with another receiver
        context.getForwarder().createSession(
                request.getClientId(),
                request.isCleanStart(),
                request.getNodeId(),
                request.getTimestamp(),
                request.getConnectionInfo(),
                newReceiver,
                null,
                context);
    }

    @Override
    public void retryLater(@NotNull final RequestExecution<Void, ClientConnectedBasicRequest> exec) {
        // Defers the same retry through the inherited scheduler, with this execution captured for
        // the delayed call.
        scheduleRetry(exec, () -> retry(exec));
    }

    @Override
    public void onError(@NotNull final RequestExecution<Void, ClientConnectedBasicRequest> exec) {
        // A request of type T sent to receiver B yields the message "Request: T, Receiver: B."
        context.getResultFuture().setException(new ErrorResponseException(
                "Request: " + exec.getRequest().getRequestType() + ", Receiver: " + exec.getLabel() + "."));
    }

    @Override
    public void onFailure(@NotNull final RequestExecution<Void, ClientConnectedBasicRequest> exec, @NotNull final Throwable ex) {
        context.getResultFuture().setException(ex);
    }

    @Override
    public void onDenied(@NotNull final RequestExecution<Void, ClientConnectedBasicRequest> exec) {
        // Keeps the original request with the DENIED status so the caller can see what was
        // refused.
        context.getResultFuture().setException(new RequestDeniedException(ResponseStatus.DENIED, exec.getRequest()));
    }
}
