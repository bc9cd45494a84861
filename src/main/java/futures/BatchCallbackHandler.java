/*
 * Replicates a batched topic tree subscription add, one queue service call per subscription
 * target, and completes when the merged futures complete. process and the retry path share
 * sendAll. Because handle reschedules sendAll, a retry replays every target in the batch,
 * including targets whose replication already finished.
 */
package futures;

import app.topictree.TopicTreeReplicateBatchedAddRequest;

import com.google.common.collect.ImmutableList;
import com.google.common.util.concurrent.ListenableFuture;
import com.hivemq.extension.sdk.api.annotations.NotNull;

import app.futures.FutureUtils;
import app.clientsession.SubscriptionTarget;
import app.replication.providers.QueueService;
import callback.FutureResponseCallback;
import request.RequestExecution;

public class BatchCallbackHandler extends FutureResponseCallback<Void, TopicTreeReplicateBatchedAddRequest> {
    private final @NotNull QueueService provider;

    public BatchCallbackHandler(final @NotNull QueueService provider) {
        this.provider = provider;
    }

    @Override
    public void process(final @NotNull RequestExecution<Void, TopicTreeReplicateBatchedAddRequest> execution) {
        this.sendAll(execution);
    }

    private void sendAll(final @NotNull RequestExecution<Void, TopicTreeReplicateBatchedAddRequest> execution) {
        final TopicTreeReplicateBatchedAddRequest request = execution.getRequest();
        final ImmutableList.Builder<ListenableFuture<Void>> builder = ImmutableList.builder();

        // Each target contributes its subscription, shared flag and shared group, all paired with
        // the request's single subscriber.
        for (final SubscriptionTarget topic : request.getSubscriptions()) {
            builder.add(this.provider.replicateAddSubscription(request.getSubscriber(), topic.getSubscription(), topic.getSharedFlag(), topic.getSharedGroup()));
        }

        // The result is bound to the merged future instead of being set directly, so it completes
        // according to what FutureUtils.merge makes of the list of futures.
        this.resultFuture.setFuture(FutureUtils.merge(builder.build()));
    }

    @Override
    public void handle(final @NotNull RequestExecution<Void, TopicTreeReplicateBatchedAddRequest> execution) {
        this.scheduleRetry(execution, () -> this.sendAll(execution));
    }
}
