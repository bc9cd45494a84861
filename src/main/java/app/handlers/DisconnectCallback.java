/*
 * Passes the outcome of a forced session put into the result future owned by a shared
 * VoidRelayCallback context. Success completes that future with null, and error, failure and
 * denial each complete it exceptionally. Both retry paths rebuild the request through the
 * context's forwarder and pass the context as the callback. Every attempt therefore reports into
 * the one future that getFuture exposes.
 */
package app.handlers;

import callback.RetryingCallback;
import app.cluster.VoidRelayCallback;
import request.RequestExecution;
import responses.ResponseStatus;
import replication.clientsession.ClientSessionForcePutRequestV43;
import session2.SessionInfo;
import exceptions.ErrorResponseException;
import exceptions.RequestDeniedException;

import com.google.common.util.concurrent.ListenableFuture;
import com.hivemq.extension.sdk.api.annotations.NotNull;
import com.hivemq.extension.sdk.api.annotations.Nullable;

public class DisconnectCallback extends RetryingCallback<Void, ClientSessionForcePutRequestV43> {

    /**
     * Supplies the forwarder used for resends and owns the result future that every outcome
     * handler completes.
     */
    private final @NotNull VoidRelayCallback context;

    public DisconnectCallback(@NotNull VoidRelayCallback context) {
        this.context = context;
    }

    @Override
    public void onSuccess(@Nullable final Void response) {
        context.getResultFuture().set(null);
    }

    @Override
    public void retry(@NotNull final RequestExecution<Void, ClientSessionForcePutRequestV43> exec) {

        // Only the client id, session and timestamp are read from the failed request to build the
        // new attempt.
        final ClientSessionForcePutRequestV43 request = exec.getRequest();

        // The request holds a SessionInfo, which is converted back to session state before it is
        // forwarded again with its original timestamp.
        context.getForwarder().storeWill(
                request.getClientId(),
                SessionInfo.toSessionState(request.getSession()),
                request.getTimestamp(),
                context);
    }

    @Override
    public void retryLater(@NotNull final RequestExecution<Void, ClientSessionForcePutRequestV43> exec) {
        // Defers the same retry through the inherited scheduler. The lambda captures this
        // execution, so the delayed attempt rebuilds the same request.
        scheduleRetry(exec, () -> retry(exec));
    }

    @Override
    public void onError(@NotNull final RequestExecution<Void, ClientSessionForcePutRequestV43> exec) {
        // The message names the request type and the receiver label: a request of type T sent to
        // receiver B gives "Request: T, Receiver: B."
        context.getResultFuture().setException(new ErrorResponseException(
                "Request: " + exec.getRequest().getRequestType() + ", Receiver: " + exec.getLabel() + "."));
    }

    @Override
    public void onFailure(@NotNull final RequestExecution<Void, ClientSessionForcePutRequestV43> exec, @NotNull final Throwable ex) {
        context.getResultFuture().setException(ex);
    }

    @Override
    public void onDenied(@NotNull final RequestExecution<Void, ClientSessionForcePutRequestV43> exec) {
        // The original request travels with the DENIED status, so the caller can tell which
        // request was refused.
        context.getResultFuture().setException(new RequestDeniedException(ResponseStatus.DENIED, exec.getRequest()));
    }

    /**
     * Returns the context's future rather than one owned here, so callers observe the result of
     * whichever attempt finishes last.
     */
    public @NotNull ListenableFuture<Void> getFuture() {
        return context.getResultFuture();
    }
}
