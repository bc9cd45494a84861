/*
 * Sends a subscription add for one client to the node the subscription persistence names for its
 * client id, and expects a TopicSubscription reply. process sends the request with this handler as
 * the reply callback. handle gives scheduleRetry a task that runs process again with the same
 * execution.
 */
package callbacks;

import com.hivemq.extension.sdk.api.annotations.NotNull;

import app.clientsession.ClientSessionSubscriptionPersistence;
import cluster.sessions.TopicSubscription;
import callback.FutureResponseCallback;
import cluster5.ClusterMessenger;
import request.RequestExecution;
import subscription.ClientSessionSubscriptionAddRequest;

public class ConnectionHandler extends FutureResponseCallback<TopicSubscription, ClientSessionSubscriptionAddRequest> {
    private final @NotNull ClientSessionSubscriptionPersistence client;

    public ConnectionHandler(final @NotNull ClientSessionSubscriptionPersistence client) {
        this.client = client;
    }

    @Override
    public void process(final @NotNull RequestExecution<TopicSubscription, ClientSessionSubscriptionAddRequest> execution) {
        final ClusterMessenger messenger = execution.getCallbackTarget();
        final ClientSessionSubscriptionAddRequest request = execution.getRequest();

        // The target node is resolved on every send, so a retry asks the persistence again instead
        // of reusing the node from the first attempt.
        messenger.sendRequestAsync(request, client.getResponsibleNode(request.getClientId()),  TopicSubscription.class)
                .addCallback(this);
    }

    @Override
    public void handle(final @NotNull RequestExecution<TopicSubscription, ClientSessionSubscriptionAddRequest> execution) {
        this.scheduleRetry(execution, () -> this.process(execution));
    }
}
