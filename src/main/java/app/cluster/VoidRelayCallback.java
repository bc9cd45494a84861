/*
 * Completes a no-value future for a ClientSessionForcePutRequest. On the not-responsible outcome
 * it passes the request's client id, session and timestamp to ClientSessionPersistence.storeWill
 * with itself as callback, so that call completes the same future. Suspected does this only when
 * runIfResponsible allows it. getForwarder returns the persistence given at construction.
 */
package app.cluster;

import session.request.ClientSessionForcePutRequest;

import app.clientsession.ClientSessionPersistence;

import callback.FutureResponseCallback;

import com.hivemq.extension.sdk.api.annotations.NotNull;

import request.RequestExecution;

public class VoidRelayCallback extends FutureResponseCallback<Void, ClientSessionForcePutRequest> {

    private final @NotNull ClientSessionPersistence forwarder;

    public VoidRelayCallback(@NotNull ClientSessionPersistence forwarder) {
        this.forwarder = forwarder;
    }

    @Override
    public void onNotResponsible(@NotNull RequestExecution<Void, ClientSessionForcePutRequest> execution) {
        ClientSessionForcePutRequest request = execution.getRequest();

        forwarder.storeWill(request.getClientId(), request.getSession(), request.getTimestamp(), this);
    }

    @Override
    public void onSuspected(@NotNull RequestExecution<Void, ClientSessionForcePutRequest> execution) {
        runIfResponsible(execution, () -> onNotResponsible(execution));
    }

    public @NotNull ClientSessionPersistence getForwarder() {
        return forwarder;
    }
}
