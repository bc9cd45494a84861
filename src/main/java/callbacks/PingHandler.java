/*
 * Sends a batched subscription remove for one client to the node the subscription persistence
 * assigns to its client id, with no reply body expected. process registers this handler for the
 * reply. handle schedules a task that runs process again with the same execution.
 */
package callbacks;

import com.hivemq.extension.sdk.api.annotations.NotNull;

import app.clientsession.ClientSessionSubscriptionPersistence;
import callback.FutureResponseCallback;
import cluster5.ClusterMessenger;
import request.RequestExecution;
import subscription.ClientSessionSubscriptionBatchedRemoveRequest;

public class PingHandler extends FutureResponseCallback<Void, ClientSessionSubscriptionBatchedRemoveRequest> {
    private final @NotNull ClientSessionSubscriptionPersistence client;

    public PingHandler(final @NotNull ClientSessionSubscriptionPersistence client) {
        this.client = client;
    }

    @Override
    public void process(final @NotNull RequestExecution<Void, ClientSessionSubscriptionBatchedRemoveRequest> execution) {
        final ClusterMessenger messenger = execution.getCallbackTarget();
        final ClientSessionSubscriptionBatchedRemoveRequest request = execution.getRequest();

        // Because the node is resolved on each call, a retried send reaches whichever node the
        // persistence names at that moment.
        messenger.sendRequestAsync(request, client.getResponsibleNode(request.getClientId()), Void.class)
                .addCallback(this);
    }

    @Override
    public void handle(final @NotNull RequestExecution<Void, ClientSessionSubscriptionBatchedRemoveRequest> execution) {
        this.scheduleRetry(execution, () -> this.process(execution));
    }
}
