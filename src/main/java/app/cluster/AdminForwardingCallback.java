/*
 * Completes a no-value future for a ClientDisconnectedRequest. On the not-responsible outcome it
 * sends the same request again through the execution's ClusterMessenger, to a key that the
 * ClientSessionPersistence builds from the request name. It attaches itself to that new call, so
 * the next reply comes back to this callback.
 */
package app.cluster;

import session.request.ClientDisconnectedRequest;

import app.clientsession.ClientSessionPersistence;

import callback.FutureResponseCallback;

import cluster5.ClusterMessenger;

import com.hivemq.extension.sdk.api.annotations.NotNull;

import request.RequestExecution;

public class AdminForwardingCallback extends FutureResponseCallback<Void, ClientDisconnectedRequest> {

    private final @NotNull ClientSessionPersistence forwarder;

    public AdminForwardingCallback(@NotNull ClientSessionPersistence forwarder) {
        this.forwarder = forwarder;
    }

    @Override
    public void onNotResponsible(@NotNull RequestExecution<Void, ClientDisconnectedRequest> execution) {

        ClusterMessenger clusterMessenger = execution.getCallbackTarget();
        ClientDisconnectedRequest request = execution.getRequest();

        clusterMessenger.sendRequestAsync(request, forwarder.buildKey(request.getRequestName()), Void.class)
                .addCallback(this);
    }

    @Override
    public void onSuspected(@NotNull RequestExecution<Void, ClientDisconnectedRequest> execution) {
        // The suspected outcome reuses the resend path, but only when the base class's
        // runIfResponsible lets the lambda run.
        runIfResponsible(execution, () -> onNotResponsible(execution));
    }
}
