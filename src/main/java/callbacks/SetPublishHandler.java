/*
 * Sends a client's shared-subscription read to the node the bucket registry assigns to its client
 * id, and expects an ImmutableSet of Subscription as the reply. process registers this handler for
 * the reply. handle schedules process again with the same execution.
 */
package callbacks;

import com.google.common.collect.ImmutableSet;
import com.hivemq.extension.sdk.api.annotations.NotNull;

import app.runtime.ClassRegistry;
import bucket.BucketRegistry;
import callback.FutureResponseCallback;
import cluster5.ClusterMessenger;
import request.RequestExecution;
import app.client.Subscription;
import subscription.ClientSessionSharedSubscriptionGetRequest;

public class SetPublishHandler extends FutureResponseCallback<ImmutableSet<Subscription>, ClientSessionSharedSubscriptionGetRequest> {
    private final @NotNull BucketRegistry provider;

    public SetPublishHandler(final @NotNull BucketRegistry provider) {
        this.provider = provider;
    }

    @Override
    public void process(final @NotNull RequestExecution<ImmutableSet<Subscription>, ClientSessionSharedSubscriptionGetRequest> execution) {
        final ClusterMessenger messenger = execution.getCallbackTarget();
        final ClientSessionSharedSubscriptionGetRequest request = execution.getRequest();

        // ClassRegistry supplies the reply class typed for ImmutableSet of Subscription, which a
        // Java class literal cannot express for a parameterized type. The node is resolved again
        // on each send.
        messenger.sendRequestAsync(request, provider.getResponsibleNode(request.getClientId()), ClassRegistry.<Subscription>immutableSetClass())
                .addCallback(this);
    }

    @Override
    public void handle(final @NotNull RequestExecution<ImmutableSet<Subscription>, ClientSessionSharedSubscriptionGetRequest> execution) {
        this.scheduleRetry(execution, () -> this.process(execution));
    }
}
