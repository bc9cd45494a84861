package app.handlers;

import callback.RetryingCallback;
import app.cluster.FindSessionCallback;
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

/**
 * Converts an older owner's SessionInfo answer into a ClientSession and completes the future of
 * the wrapped {@link FindSessionCallback}.
 */
public class FindSessionResponseCallback extends RetryingCallback<SessionInfo, ClientSessionGetRequestV43> {

    private final @NotNull FindSessionCallback context;

    public FindSessionResponseCallback(@NotNull FindSessionCallback context) {
        this.context = context;
    }

    @Override
    public void onSuccess(@Nullable final SessionInfo response) {
        context.getResultFuture().set(SessionInfo.toSessionState(response));
    }

    @Override
    public void retry(@NotNull final RequestExecution<SessionInfo, ClientSessionGetRequestV43> exec) {
        final ClientSessionGetRequestV43 request = exec.getRequest();
        context.getForwarder().findSessionOnNode(
                request.getClientId(),
                request.isIncludeSession(),
                context);
    }

    @Override
    public void retryLater(@NotNull final RequestExecution<SessionInfo, ClientSessionGetRequestV43> exec) {
        scheduleRetry(exec, () -> retry(exec));
    }

    @Override
    public void onError(@NotNull final RequestExecution<SessionInfo, ClientSessionGetRequestV43> exec) {
        context.getResultFuture().setException(new ErrorResponseException(
                "Request: " + exec.getRequest().getRequestType() + ", Receiver: " + exec.getLabel() + "."));
    }

    @Override
    public void onFailure(@NotNull final RequestExecution<SessionInfo, ClientSessionGetRequestV43> exec, @NotNull final Throwable ex) {
        context.getResultFuture().setException(ex);
    }

    @Override
    public void onDenied(@NotNull final RequestExecution<SessionInfo, ClientSessionGetRequestV43> exec) {
        context.getResultFuture().setException(new RequestDeniedException(ResponseStatus.DENIED, exec.getRequest()));
    }

    public @NotNull ListenableFuture<ClientSession> getFuture() {
        return context.getResultFuture();
    }
}
