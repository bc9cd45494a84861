/*
 * Passes the outcome of a forced session put into the result future owned by a shared
 * VoidRelayCallback context. Success completes that future with null, and error, failure and
 * denial complete it exceptionally. A retry stores the request's session again through the
 * context's forwarder, passing it on without conversion. The context is passed as the callback, so
 * every attempt reports into the future that getFuture returns.
 */
package app.handlers;

import callback.RetryingCallback;
import app.cluster.VoidRelayCallback;
import request.RequestExecution;
import responses.ResponseStatus;
import replication.clientsession.ClientSessionForcePutRequestV44;
import exceptions.ErrorResponseException;
import exceptions.RequestDeniedException;

import com.google.common.util.concurrent.ListenableFuture;
import com.hivemq.extension.sdk.api.annotations.NotNull;
import com.hivemq.extension.sdk.api.annotations.Nullable;

public class UnsubscribeCallback extends RetryingCallback<Void, ClientSessionForcePutRequestV44> {

    /**
     * Supplies the forwarder for resends and owns the result future completed by every outcome.
     */
    private final @NotNull VoidRelayCallback context;

    public UnsubscribeCallback(@NotNull VoidRelayCallback context) {
        this.context = context;
    }

    @Override
    public void onSuccess(@Nullable final Void response) {
        context.getResultFuture().set(null);
    }

    @Override
    public void retry(@NotNull final RequestExecution<Void, ClientSessionForcePutRequestV44> exec) {

        final ClientSessionForcePutRequestV44 request = exec.getRequest();

        // The client id, session and original timestamp are reused, so the resend carries the same
        // data as the failed attempt.
        context.getForwarder().storeWill(
                request.getClientId(),
                request.getSession(),
                request.getTimestamp(),
                context);
    }

    @Override
    public void retryLater(@NotNull final RequestExecution<Void, ClientSessionForcePutRequestV44> exec) {
        // Defers the same retry through the inherited scheduler, capturing this execution.
        scheduleRetry(exec, () -> retry(exec));
    }

    @Override
    public void onError(@NotNull final RequestExecution<Void, ClientSessionForcePutRequestV44> exec) {
        // A request of type T sent to receiver B yields "Request: T, Receiver: B."
        context.getResultFuture().setException(new ErrorResponseException(
                "Request: " + exec.getRequest().getRequestType() + ", Receiver: " + exec.getLabel() + "."));
    }

    @Override
    public void onFailure(@NotNull final RequestExecution<Void, ClientSessionForcePutRequestV44> exec, @NotNull final Throwable ex) {
        context.getResultFuture().setException(ex);
    }

    @Override
    public void onDenied(@NotNull final RequestExecution<Void, ClientSessionForcePutRequestV44> exec) {
        // Keeps the original request with the DENIED status so callers can see what was refused.
        context.getResultFuture().setException(new RequestDeniedException(ResponseStatus.DENIED, exec.getRequest()));
    }

    public @NotNull ListenableFuture<Void> getFuture() {
        return context.getResultFuture();
    }
}
