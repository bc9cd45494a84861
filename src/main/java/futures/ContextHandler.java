/*
 * Sends a subscriber lookup from the messenger held as the execution's callback target and
 * registers this handler to receive the ClientSession reply. handle gives scheduleRetry a task
 * that calls process again with the same execution.
 */
package futures;

import com.hivemq.extension.sdk.api.annotations.NotNull;

import session.ClientSession;
import app.topictree.TopicTreeGetSubscriberRequest;
import bucket.BucketRegistry;
import callback.FutureResponseCallback;
import cluster5.ClusterMessenger;
import request.RequestExecution;

/**
 * Looks up one subscriber on the node the bucket registry assigns to the request name. The reply
 * is ClientSession.
 */
public class ContextHandler extends FutureResponseCallback<ClientSession, TopicTreeGetSubscriberRequest> {
    private final @NotNull BucketRegistry provider;

    public ContextHandler(final @NotNull BucketRegistry provider) {
        this.provider = provider;
    }

    @Override
    public void process(final @NotNull RequestExecution<ClientSession, TopicTreeGetSubscriberRequest> execution) {
        final ClusterMessenger messenger = execution.getCallbackTarget();
        final TopicTreeGetSubscriberRequest request = execution.getRequest();

        // The node is resolved from the request name on each send, so a retry can go to a
        // different node if the registry's assignment has changed.
        messenger.sendRequestAsync(request, provider.getResponsibleNode(request.getRequestName()), ClientSession.class)
                .addCallback(this);
    }

    @Override
    public void handle(final @NotNull RequestExecution<ClientSession, TopicTreeGetSubscriberRequest> execution) {
        this.scheduleRetry(execution, () -> this.process(execution));
    }
}
