/*
 * Replicates a batched topic tree subscription remove through the queue service, one call per
 * topic pair, and binds the result to the merged futures. Unlike the add handler, handle does not
 * retry. It completes the result with null, so the batch is not resent.
 */
package futures;

import app.topictree.TopicTreeReplicateBatchedRemoveRequest;

import com.google.common.collect.ImmutableList;
import com.google.common.util.concurrent.ListenableFuture;
import com.hivemq.extension.sdk.api.annotations.NotNull;

import app.futures.FutureUtils;
import app.replication.providers.QueueService;
import common.StringPair;
import callback.FutureResponseCallback;
import request.RequestExecution;

public class BatchForwarder extends FutureResponseCallback<Void, TopicTreeReplicateBatchedRemoveRequest> {
    private final @NotNull QueueService provider;

    public BatchForwarder(final @NotNull QueueService provider) {
        this.provider = provider;
    }

    @Override
    public void process(final @NotNull RequestExecution<Void, TopicTreeReplicateBatchedRemoveRequest> execution) {
        this.sendAll(execution);
    }

    private void sendAll(final @NotNull RequestExecution<Void, TopicTreeReplicateBatchedRemoveRequest> execution) {
        final TopicTreeReplicateBatchedRemoveRequest request = execution.getRequest();
        final ImmutableList.Builder<ListenableFuture<Void>> builder = ImmutableList.builder();

        // Each StringPair gives the first and second strings of one removal, both sent together
        // with the request's single subscriber.
        for (final StringPair topic : request.getTopics()) {
            builder.add(this.provider.replicateRemoveSubscription(request.getSubscriber(), topic.getFirst(), topic.getSecond()));
        }

        // The result follows the merged future, so it completes according to FutureUtils.merge
        // over the list of removals.
        this.resultFuture.setFuture(FutureUtils.merge(builder.build()));
    }

    @Override
    public void handle(final @NotNull RequestExecution<Void, TopicTreeReplicateBatchedRemoveRequest> execution) {
        this.resultFuture.set(null);
    }
}
