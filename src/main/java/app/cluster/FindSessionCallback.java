package app.cluster;

import session.request.ClientSessionGetRequest;

import app.clientsession.ClientSessionPersistence;

import callback.FutureResponseCallback;

import com.hivemq.extension.sdk.api.annotations.NotNull;

import request.RequestExecution;

import session.ClientSession;

/**
 * Repeats the session lookup through the persistence when the receiver is not responsible; the
 * clean-start flag is kept and this callback's future receives the session.
 */
public class FindSessionCallback extends FutureResponseCallback<ClientSession, ClientSessionGetRequest> {

    private final @NotNull ClientSessionPersistence forwarder;

    public FindSessionCallback(@NotNull ClientSessionPersistence forwarder) {
        this.forwarder = forwarder;
    }

    @Override
    public void onNotResponsible(@NotNull RequestExecution<ClientSession, ClientSessionGetRequest> execution) {
        ClientSessionGetRequest request = execution.getRequest();

        forwarder.findSessionOnNode(request.getClientId(), request.isIncludeDetails(), this);
    }

    @Override
    public void onSuspected(@NotNull RequestExecution<ClientSession, ClientSessionGetRequest> execution) {
        runIfResponsible(execution, () -> onNotResponsible(execution));
    }

    public @NotNull ClientSessionPersistence getForwarder() {
        return forwarder;
    }
}
