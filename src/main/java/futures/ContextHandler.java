package futures;

import com.hivemq.extension.sdk.api.annotations.NotNull;

import app.subscribers.SubscriberInfo;
import app.topictree.TopicTreeGetSubscriberRequest;
import bucket.BucketRegistry;
import callback.FutureResponseCallback;
import cluster5.ClusterMessenger;
import request.RequestExecution;

/**
 * Looks up one subscriber on the node the bucket registry assigns to the request name. The reply
 * is SubscriberInfo.
 */
public class ContextHandler extends FutureResponseCallback<SubscriberInfo, TopicTreeGetSubscriberRequest> {
    private final @NotNull BucketRegistry provider;

    public ContextHandler(final @NotNull BucketRegistry provider) {
        this.provider = provider;
    }

    @Override
    public void process(final @NotNull RequestExecution<SubscriberInfo, TopicTreeGetSubscriberRequest> execution) {
        final ClusterMessenger messenger = execution.getCallbackTarget();
        final TopicTreeGetSubscriberRequest request = execution.getRequest();

        // The target is resolved from getRequestName(), so the same name maps to the same node.
        messenger.sendRequestAsync(request, provider.getResponsibleNode(request.getRequestName()), SubscriberInfo.class)
                .addCallback(this);
    }

    @Override
    public void handle(final @NotNull RequestExecution<SubscriberInfo, TopicTreeGetSubscriberRequest> execution) {
        // The retry reruns process, so the responsible node is resolved again.
        this.scheduleRetry(execution, () -> this.process(execution));
    }
}
