/*
 * Turns the reply to a session lookup into session state held in a ContextRelayCallback's result
 * future. On success the returned SessionInfo is converted with SessionInfo.toSessionState before
 * the future is completed; error, failure and denial complete it exceptionally. A retry issues the
 * lookup again through the context's forwarder with the same client id and include-session flag.
 * The context is passed as the callback, so every attempt completes the one future that getFuture
 * returns.
 */
package app.handlers;

import callback.RetryingCallback;
import app.cluster.ContextRelayCallback;
import request.RequestExecution;
import responses.ResponseStatus;
import replication.clientsession.ClientSessionGetRequestV43;
import session.ClientSession;
import session2.SessionInfo;
import exceptions.ErrorResponseException;
import exceptions.RequestDeniedException;

import com.google.common.util.concurrent.ListenableFuture;
import com.hivemq.extension.sdk.api.annotations.NotNull;
import com.hivemq.extension.sdk.api.annotations.Nullable;

public class QueryCallback extends RetryingCallback<SessionInfo, ClientSessionGetRequestV43> {

    private final @NotNull ContextRelayCallback context;

    public QueryCallback(@NotNull ContextRelayCallback context) {
        this.context = context;
    }

    @Override
    public void onSuccess(@Nullable final SessionInfo response) {
        // The response may be null, and it is handed to toSessionState unchanged, null included.
        context.getResultFuture().set(SessionInfo.toSessionState(response));
    }

    @Override
    public void retry(@NotNull final RequestExecution<SessionInfo, ClientSessionGetRequestV43> exec) {

        final ClientSessionGetRequestV43 request = exec.getRequest();

        // Only the client id and include-session flag are carried over from the failed request.
        context.getForwarder().findSessionOnNode(
                request.getClientId(),
                request.isIncludeSession(),
                context);
    }

    @Override
    public void retryLater(@NotNull final RequestExecution<SessionInfo, ClientSessionGetRequestV43> exec) {
        // Defers the same lookup through the inherited scheduler, with this execution captured.
        scheduleRetry(exec, () -> retry(exec));
    }

    @Override
    public void onError(@NotNull final RequestExecution<SessionInfo, ClientSessionGetRequestV43> exec) {
        // A request of type T sent to receiver B yields "Request: T, Receiver: B."
        context.getResultFuture().setException(new ErrorResponseException(
                "Request: " + exec.getRequest().getRequestType() + ", Receiver: " + exec.getLabel() + "."));
    }

    @Override
    public void onFailure(@NotNull final RequestExecution<SessionInfo, ClientSessionGetRequestV43> exec, @NotNull final Throwable ex) {
        context.getResultFuture().setException(ex);
    }

    @Override
    public void onDenied(@NotNull final RequestExecution<SessionInfo, ClientSessionGetRequestV43> exec) {
        // Keeps the original request with the DENIED status so callers can see which lookup was
        // refused.
        context.getResultFuture().setException(new RequestDeniedException(ResponseStatus.DENIED, exec.getRequest()));
    }

    /**
     * Exposes the context's future, which holds the converted session state rather than the raw
     * SessionInfo.
     */
    public @NotNull ListenableFuture<ClientSession> getFuture() {
        return context.getResultFuture();
    }
}
