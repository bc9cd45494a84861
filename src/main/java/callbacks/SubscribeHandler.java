/*
 * Sends a batched subscription add for one client to the node the subscription persistence assigns
 * to its client id, and expects a ClientSessionSubscriptionList as the reply. process sends the
 * request with this handler as the reply callback. handle schedules a task that runs process again
 * with the same execution.
 */
package callbacks;

import com.hivemq.extension.sdk.api.annotations.NotNull;

import app.clientsession.ClientSessionSubscriptionPersistence;
import callback.FutureResponseCallback;
import cluster5.ClusterMessenger;
import request.RequestExecution;
import subscription.ClientSessionSubscriptionBatchedAddRequest;
import subscription.ClientSessionSubscriptionList;

public class SubscribeHandler extends FutureResponseCallback<ClientSessionSubscriptionList, ClientSessionSubscriptionBatchedAddRequest> {
    private final @NotNull ClientSessionSubscriptionPersistence client;

    public SubscribeHandler(final @NotNull ClientSessionSubscriptionPersistence client) {
        this.client = client;
    }

    @Override
    public void process(final @NotNull RequestExecution<ClientSessionSubscriptionList, ClientSessionSubscriptionBatchedAddRequest> execution) {
        final ClusterMessenger messenger = execution.getCallbackTarget();
        final ClientSessionSubscriptionBatchedAddRequest request = execution.getRequest();

        // The responsible node is looked up on each call rather than kept from the first send, so
        // a retry can reach a different node if the persistence's assignment for the client id has
        // changed.
        messenger.sendRequestAsync(request, client.getResponsibleNode(request.getClientId()), ClientSessionSubscriptionList.class)
                .addCallback(this);
    }

    @Override
    public void handle(final @NotNull RequestExecution<ClientSessionSubscriptionList, ClientSessionSubscriptionBatchedAddRequest> execution) {
        this.scheduleRetry(execution, () -> this.process(execution));
    }
}
