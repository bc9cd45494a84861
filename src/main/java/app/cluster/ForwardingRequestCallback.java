/*
 * Completes an OperationResult future for a ClientConnectedRequest. On the not-responsible outcome
 * it retries the session creation through ClientSessionPersistence.createSession. It passes the
 * request's client id, clean-start flag, node id, timestamp, connection info and session expiry
 * interval, plus a key built from the request name, with itself as callback so the retry completes
 * this future. Suspected does the same only through runIfResponsible.
 */
package app.cluster;

import session.request.ClientConnectedRequest;

import app.clientsession.ClientSessionPersistence;

import callback.FutureResponseCallback;

import com.hivemq.extension.sdk.api.annotations.NotNull;

import request.RequestExecution;

import session.request.OperationResult;

public class ForwardingRequestCallback extends FutureResponseCallback<OperationResult, ClientConnectedRequest> {

    private final @NotNull ClientSessionPersistence forwarder;

    public ForwardingRequestCallback(@NotNull ClientSessionPersistence forwarder) {
        this.forwarder = forwarder;
    }

    @Override
    public void onNotResponsible(@NotNull RequestExecution<OperationResult, ClientConnectedRequest> execution) {
        ClientConnectedRequest request = execution.getRequest();

        forwarder.createSession(request.getClientId(), request.isCleanStart(), request.getNodeId(),
                request.getTimestamp(), request.getConnectionInfo(),
                forwarder.buildKey(request.getRequestName()), request.getSessionExpiryInterval(), this);
    }

    @Override
    public void onSuspected(@NotNull RequestExecution<OperationResult, ClientConnectedRequest> execution) {
        runIfResponsible(execution, () -> onNotResponsible(execution));
    }

    public @NotNull ClientSessionPersistence getForwarder() {
        return forwarder;
    }
}
