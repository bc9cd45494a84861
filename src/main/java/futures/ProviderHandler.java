/*
 * Sends a topic tree subscription add to the node the queue service names for the request name,
 * and expects a TopicSubscription reply. process registers this handler for the reply. handle
 * schedules a task that calls process again with the same execution.
 */
package futures;

import com.hivemq.extension.sdk.api.annotations.NotNull;

import app.topictree.TopicTreeAddRequest;
import app.replication.providers.QueueService;
import cluster.sessions.TopicSubscription;
import callback.FutureResponseCallback;
import cluster5.ClusterMessenger;
import request.RequestExecution;

public class ProviderHandler extends FutureResponseCallback<TopicSubscription, TopicTreeAddRequest> {
    private final @NotNull QueueService provider;

    public ProviderHandler(final @NotNull QueueService provider) {
        this.provider = provider;
    }

    @Override
    public void process(final @NotNull RequestExecution<TopicSubscription, TopicTreeAddRequest> execution) {
        final ClusterMessenger messenger = execution.getCallbackTarget();
        final TopicTreeAddRequest request = execution.getRequest();

        // Routing uses the request name rather than a client id, and the lookup is repeated on
        // each send, so a retry follows the current assignment.
        messenger.sendRequestAsync(request, provider.getResponsibleNode(request.getRequestName()), TopicSubscription.class)
                .addCallback(this);
    }

    @Override
    public void handle(final @NotNull RequestExecution<TopicSubscription, TopicTreeAddRequest> execution) {
        this.scheduleRetry(execution, () -> this.process(execution));
    }
}
