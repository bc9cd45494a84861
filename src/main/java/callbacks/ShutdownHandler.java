/*
 * Sends a single subscription remove for one client to the node the subscription persistence names
 * for its client id, with a Void reply type. process registers this handler for the reply. handle
 * gives scheduleRetry a task that calls process again with the same execution.
 */
package callbacks;

import com.hivemq.extension.sdk.api.annotations.NotNull;

import app.clientsession.ClientSessionSubscriptionPersistence;
import callback.FutureResponseCallback;
import cluster5.ClusterMessenger;
import request.RequestExecution;
import subscription.ClientSessionSubscriptionRemoveRequest;

public class ShutdownHandler extends FutureResponseCallback<Void, ClientSessionSubscriptionRemoveRequest> {
    private final @NotNull ClientSessionSubscriptionPersistence client;

    public ShutdownHandler(final @NotNull ClientSessionSubscriptionPersistence client) {
        this.client = client;
    }

    @Override
    public void process(final @NotNull RequestExecution<Void, ClientSessionSubscriptionRemoveRequest> execution) {
        final ClusterMessenger messenger = execution.getCallbackTarget();
        final ClientSessionSubscriptionRemoveRequest request = execution.getRequest();

        // The node lookup happens on each send, so a retry follows the persistence's current
        // assignment for the client id.
        messenger.sendRequestAsync(request, client.getResponsibleNode(request.getClientId()), Void.class)
                .addCallback(this);
    }

    @Override
    public void handle(final @NotNull RequestExecution<Void, ClientSessionSubscriptionRemoveRequest> execution) {
        this.scheduleRetry(execution, () -> this.process(execution));
    }
}
