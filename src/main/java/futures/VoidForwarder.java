/*
 * Sends a topic tree remove request to the node the queue service names for the request name, with
 * a Void reply type and this handler as the reply callback. process and handle share the queue
 * service, and each retry runs process in full.
 */
package futures;

import com.hivemq.extension.sdk.api.annotations.NotNull;

import app.replication.providers.QueueService;
import app.topictree.TopicTreeRemoveRequest;
import callback.FutureResponseCallback;
import cluster5.ClusterMessenger;
import request.RequestExecution;

public class VoidForwarder extends FutureResponseCallback<Void, TopicTreeRemoveRequest> {
    private final @NotNull QueueService provider;

    public VoidForwarder(final @NotNull QueueService provider) {
        this.provider = provider;
    }

    @Override
    public void process(final @NotNull RequestExecution<Void, TopicTreeRemoveRequest> execution) {
        final ClusterMessenger messenger = execution.getCallbackTarget();
        final TopicTreeRemoveRequest request = execution.getRequest();

        // Resolving the node inside process means each retry asks the queue service for the node
        // again instead of reusing the node from the first send.
        messenger.sendRequestAsync(request, provider.getResponsibleNode(request.getRequestName()), Void.class)
                .addCallback(this);
    }

    @Override
    public void handle(final @NotNull RequestExecution<Void, TopicTreeRemoveRequest> execution) {
        // handle retries by sending the request again after the retry delay; the result completes once a send succeeds.
        this.scheduleRetry(execution, () -> this.process(execution));
    }
}
