/*
 * Hands every outcome of a session replication request over to a ForwardingRequestHandler. Success
 * goes to the context's onSuccess, an immediate retry forwards the execution with acknowledgement,
 * and a delayed retry uses the asynchronous acknowledged forward. All resend and scheduling logic
 * lives in the context, and this class only routes calls to it.
 */
package app.handlers;

import callback.FutureResponseCallback;
import app.cluster.ForwardingRequestHandler;
import request.RequestExecution;
import replication.clientsession.ClientSessionReplicationRequestV43;

import com.hivemq.extension.sdk.api.annotations.NotNull;
import com.hivemq.extension.sdk.api.annotations.Nullable;

public class SessionStateHandler extends FutureResponseCallback<Void, ClientSessionReplicationRequestV43> {

    private final @NotNull ForwardingRequestHandler context;

    public SessionStateHandler(@NotNull ForwardingRequestHandler context) {
        this.context = context;
    }

    @Override
    public void onSuccess(@Nullable final Void response) {
        context.onSuccess(response);
    }

    @Override
    public void retry(@NotNull final RequestExecution<Void, ClientSessionReplicationRequestV43> ctx) {
        context.forwardWithAck(ctx);
    }

    @Override
    public void retryLater(@NotNull final RequestExecution<Void, ClientSessionReplicationRequestV43> ctx) {
        context.forwardWithAckAsync(ctx);
    }
}
