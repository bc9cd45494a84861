/*
 * Reports the OperationResult of a client-connected request into the result future of a
 * ForwardingRequestCallback context. Success passes the received result through unchanged, while
 * error, failure and denial complete the future exceptionally. A retry re-creates the session
 * through the context's forwarder with the original client id, clean-start flag, node id,
 * timestamp and connection info. The context is passed as the callback, so each attempt reports to
 * the same future.
 */
package app.handlers;

import callback.FutureResponseCallback;
import app.cluster.ForwardingRequestCallback;
import request.RequestExecution;
import responses.ResponseStatus;
import session.request.ClientConnectedRequest44;
import session.request.OperationResult;
import exceptions.ErrorResponseException;
import exceptions.RequestDeniedException;

import com.hivemq.extension.sdk.api.annotations.NotNull;
import com.hivemq.extension.sdk.api.annotations.Nullable;

public class ResponseCallback
        extends FutureResponseCallback<OperationResult, ClientConnectedRequest44> {

    private final @NotNull ForwardingRequestCallback context;

    public ResponseCallback(@NotNull ForwardingRequestCallback context) {
        this.context = context;
    }

    @Override
    public void onSuccess(@Nullable final OperationResult response) {
        // The response is nullable and is set as received, so a null reply completes the future
        // with null.
        context.getResultFuture().set(response);
    }

    @Override
    public void retry(@NotNull final RequestExecution<OperationResult, ClientConnectedRequest44> msg) {

        final ClientConnectedRequest44 request = msg.getRequest();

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
    public void retryLater(@NotNull final RequestExecution<OperationResult, ClientConnectedRequest44> exec) {
        // Defers the same retry through the inherited scheduler, capturing this execution.
        scheduleRetry(exec, () -> retry(exec));
    }

    @Override
    public void onError(@NotNull final RequestExecution<OperationResult, ClientConnectedRequest44> exec) {
        // A request of type T sent to receiver B yields "Request: T, Receiver: B."
        context.getResultFuture().setException(new ErrorResponseException(
                "Request: " + exec.getRequest().getRequestType() + ", Receiver: " + exec.getLabel() + "."));
    }

    @Override
    public void onFailure(@NotNull final RequestExecution<OperationResult, ClientConnectedRequest44> exec, @NotNull final Throwable ex) {
        context.getResultFuture().setException(ex);
    }

    @Override
    public void onDenied(@NotNull final RequestExecution<OperationResult, ClientConnectedRequest44> exec) {
        // Keeps the original request with the DENIED status so the caller can see what was
        // refused.
        context.getResultFuture().setException(new RequestDeniedException(ResponseStatus.DENIED, exec.getRequest()));
    }

}
