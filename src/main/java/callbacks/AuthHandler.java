/*
 * Sends a client's subscription read to a single cluster node and resends it from handle. process
 * and handle share only the bucket registry, and handle gives scheduleRetry a task that calls
 * process again with the same execution.
 */
package callbacks;

import com.hivemq.extension.sdk.api.annotations.NotNull;

import bucket.BucketRegistry;
import callback.FutureResponseCallback;
import cluster5.ClusterMessenger;
import request.RequestExecution;
import app.items.ItemSetHolder;
import subscription.ClientSessionSubscriptionGetRequest;

/**
 * Sends a subscription get for one client to the node the bucket registry assigns to the
 * client id. The reply is an ItemSetHolder.
 */
public class AuthHandler extends FutureResponseCallback<ItemSetHolder, ClientSessionSubscriptionGetRequest> {
    private final @NotNull BucketRegistry provider;

    public AuthHandler(final @NotNull BucketRegistry provider) {
        this.provider = provider;
    }

    @Override
    public void process(final @NotNull RequestExecution<ItemSetHolder, ClientSessionSubscriptionGetRequest> execution) {
        final ClusterMessenger messenger = execution.getCallbackTarget();
        final ClientSessionSubscriptionGetRequest request = execution.getRequest();

        // The responsible node is looked up on every send instead of being stored, so a retried
        // send follows the registry's current assignment for the client id. addCallback(this)
        // routes the reply back to this handler.
        messenger.sendRequestAsync(request, provider.getResponsibleNode(request.getClientId()), ItemSetHolder.class)
                .addCallback(this);
    }

    @Override
    public void handle(final @NotNull RequestExecution<ItemSetHolder, ClientSessionSubscriptionGetRequest> execution) {
        this.scheduleRetry(execution, () -> this.process(execution));
    }
}
