/*
 * Removes a batch of topic tree subscriptions through the queue service, one removeSubscription
 * call per topic pair, and completes when the merged futures complete. process only delegates to
 * sendAll. handle does not resend anything; it completes the result with null.
 */
package futures;

import com.google.common.collect.ImmutableList;
import com.google.common.util.concurrent.ListenableFuture;
import com.hivemq.extension.sdk.api.annotations.NotNull;

import app.futures.FutureUtils;
import app.replication.providers.QueueService;
import common.StringPair;
import app.topictree.TopicTreeBatchedRemoveRequest;
import callback.FutureResponseCallback;
import request.RequestExecution;

public class BatchSetHandler extends FutureResponseCallback<Void, TopicTreeBatchedRemoveRequest> {
    private final @NotNull QueueService provider;

    public BatchSetHandler(final @NotNull QueueService provider) {
        this.provider = provider;
    }

    @Override
    public void process(final @NotNull RequestExecution<Void, TopicTreeBatchedRemoveRequest> execution) {
        this.sendAll(execution);
    }

    private void sendAll(final @NotNull RequestExecution<Void, TopicTreeBatchedRemoveRequest> execution) {
        final TopicTreeBatchedRemoveRequest request = execution.getRequest();
        final ImmutableList.Builder<ListenableFuture<Void>> builder = ImmutableList.builder();

        // Each pair is removed for the request's single subscriber, with its first and second
        // strings passed as separate arguments.
        for (final StringPair topic : request.getTopics()) {
            builder.add(this.provider.removeSubscription(request.getSubscriber(), topic.getFirst(), topic.getSecond()));
        }

        // Binding with setFuture ties completion to the merge of the collected futures rather than
        // to this loop finishing.
        this.resultFuture.setFuture(FutureUtils.merge(builder.build()));
    }

    @Override
    public void handle(final @NotNull RequestExecution<Void, TopicTreeBatchedRemoveRequest> execution) {
        this.resultFuture.set(null);
    }
}
