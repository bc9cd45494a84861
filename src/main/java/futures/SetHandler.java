/*
 * Reads the shared subscribers of a topic tree entry from the node the bucket registry assigns to
 * the request name. The reply is an ImmutableSet of ExtendedTopicInfo. process registers this
 * handler for the reply, and handle reschedules process with the same execution.
 */
package futures;

import com.google.common.collect.ImmutableSet;
import com.hivemq.extension.sdk.api.annotations.NotNull;

import app.runtime.ClassRegistry;
import bucket.BucketRegistry;
import callback.FutureResponseCallback;
import cluster5.ClusterMessenger;
import request.RequestExecution;
import topic.ExtendedTopicInfo;
import app.topictree.TopicTreeSharedSubscriberRequest;

public class SetHandler extends FutureResponseCallback<ImmutableSet<ExtendedTopicInfo>, TopicTreeSharedSubscriberRequest> {
    private final @NotNull BucketRegistry provider;

    public SetHandler(final @NotNull BucketRegistry provider) {
        this.provider = provider;
    }

    @Override
    public void process(final @NotNull RequestExecution<ImmutableSet<ExtendedTopicInfo>, TopicTreeSharedSubscriberRequest> execution) {
        final ClusterMessenger messenger = execution.getCallbackTarget();
        final TopicTreeSharedSubscriberRequest request = execution.getRequest();

        // A class literal cannot name a parameterized type, so ClassRegistry supplies the reply
        // class typed for ImmutableSet of ExtendedTopicInfo. The node is looked up again on every
        // send.
        messenger.sendRequestAsync(request, provider.getResponsibleNode(request.getRequestName()), ClassRegistry.<ExtendedTopicInfo>immutableSetClass())
                .addCallback(this);
    }

    @Override
    public void handle(final @NotNull RequestExecution<ImmutableSet<ExtendedTopicInfo>, TopicTreeSharedSubscriberRequest> execution) {
        this.scheduleRetry(execution, () -> this.process(execution));
    }
}
