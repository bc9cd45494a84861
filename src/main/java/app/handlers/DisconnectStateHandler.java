/*
 * Hands every outcome of a session replication request over to a ForwardingRequestHandler. Success
 * goes to the context's onSuccess, an immediate retry forwards the execution again, and a delayed
 * retry uses the context's asynchronous forward. All resend and scheduling logic lives in that
 * context, and this class only routes calls to it.
 */
package app.handlers;

import session.request.ClientSessionReplicationRequest44;
import callback.FutureResponseCallback;
import app.cluster.ForwardingRequestHandler;
import request.RequestExecution;

import com.hivemq.extension.sdk.api.annotations.NotNull;
import com.hivemq.extension.sdk.api.annotations.Nullable;

public class DisconnectStateHandler extends FutureResponseCallback<Void, ClientSessionReplicationRequest44> {

    private final @NotNull ForwardingRequestHandler context;

    public DisconnectStateHandler(@NotNull ForwardingRequestHandler context) {
        this.context = context;
    }

    @Override
    public void onSuccess(@Nullable final Void response) {
        context.onSuccess(response);
    }

    @Override
    public void retry(@NotNull final RequestExecution<Void, ClientSessionReplicationRequest44> ctx) {
        context.forwardTypedRequest(ctx);
    }

    @Override
    public void retryLater(@NotNull final RequestExecution<Void, ClientSessionReplicationRequest44> ctx) {
        context.forwardTypedRequestAsync(ctx);
    }
}
