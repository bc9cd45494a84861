package app.handlers;

import callback.RetryingCallback;
import app.cluster.ForwardingRequestHandler;
import request.RequestExecution;
import responses.ResponseStatus;
import session.request.ClientSessionReplicationRequest44;
import exceptions.ErrorResponseException;
import exceptions.RequestDeniedException;

import com.google.common.util.concurrent.ListenableFuture;
import com.hivemq.extension.sdk.api.annotations.NotNull;
import com.hivemq.extension.sdk.api.annotations.Nullable;

/**
 * Passes the outcomes of a 4.4 replication request (wrapped replication session) to the counting
 * {@link ForwardingRequestHandler}: an answer counts down, and a receiver that is not responsible
 * or suspected has the session put again through the handler's forwarder.
 */
public class VoidRelayCallbackHelper extends RetryingCallback<Void, ClientSessionReplicationRequest44> {

    private final @NotNull ForwardingRequestHandler context;

    public VoidRelayCallbackHelper(@NotNull ForwardingRequestHandler context) {
        this.context = context;
    }

    @Override
    public void onSuccess(@Nullable final Void response) {
        context.onSuccess(null);
    }

    @Override
    public void retry(@NotNull final RequestExecution<Void, ClientSessionReplicationRequest44> exec) {
        context.forwardTypedRequest(exec);
    }

    @Override
    public void retryLater(@NotNull final RequestExecution<Void, ClientSessionReplicationRequest44> exec) {
        context.forwardTypedRequestAsync(exec);
    }

    @Override
    public void onError(@NotNull final RequestExecution<Void, ClientSessionReplicationRequest44> exec) {
        context.getFuture().setException(new ErrorResponseException(
                "Request: " + exec.getRequest().getRequestType() + ", Receiver: " + exec.getLabel() + "."));
    }

    @Override
    public void onFailure(@NotNull final RequestExecution<Void, ClientSessionReplicationRequest44> exec, @NotNull final Throwable ex) {
        context.getFuture().setException(ex);
    }

    @Override
    public void onDenied(@NotNull final RequestExecution<Void, ClientSessionReplicationRequest44> exec) {
        context.getFuture().setException(new RequestDeniedException(ResponseStatus.DENIED, exec.getRequest()));
    }

    @SuppressWarnings("unchecked")
    public @NotNull ListenableFuture<Void> getFuture() {
        return context.getFuture();
    }
}
