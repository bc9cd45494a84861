/*
 * Adds a batch of topic tree subscriptions through the queue service and completes with a
 * TopicTreeNodes that holds one TopicSubscription per target. sendAll is shared by process and the
 * retry path, so a retry re-adds the whole batch. All transformations run on the direct executor,
 * meaning on the thread that completes each input future.
 */
package futures;

import com.google.common.collect.ImmutableList;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.MoreExecutors;
import com.hivemq.extension.sdk.api.annotations.NotNull;

import app.clientsession.SubscriptionTarget;
import app.replication.providers.QueueService;
import app.topictree.TopicTreeBatchedAddRequest;
import app.topictree.TopicTreeNodes;
import cluster.sessions.TopicSubscription;
import callback.FutureResponseCallback;
import request.RequestExecution;

public class BatchTransformHandler extends FutureResponseCallback<TopicTreeNodes, TopicTreeBatchedAddRequest> {
    private final @NotNull QueueService provider;

    public BatchTransformHandler(final @NotNull QueueService provider) {
        this.provider = provider;
    }

    @Override
    public void process(final @NotNull RequestExecution<TopicTreeNodes, TopicTreeBatchedAddRequest> execution) {
        this.sendAll(execution);
    }

    private void sendAll(final @NotNull RequestExecution<TopicTreeNodes, TopicTreeBatchedAddRequest> execution) {
        final TopicTreeBatchedAddRequest request = execution.getRequest();
        final ImmutableList.Builder<ListenableFuture<TopicSubscription>> builder = ImmutableList.builder();

        for (final SubscriptionTarget topic : request.getSubscriptions()) {
            // The value returned by addSubscription is ignored, and the TopicSubscription is built
            // from the target itself, using its subscription, its no-local flag and its shared
            // group.
            builder.add(Futures.transform(this.provider.addSubscription(request.getSubscriber(), topic.getSubscription(), topic.getSharedFlag(), topic.getSharedGroup()),
                    added -> new TopicSubscription(topic.getSubscription(), topic.getSubscription().isNoLocal(), topic.getSharedGroup()),
                    MoreExecutors.directExecutor()));
        }

        // Guava's allAsList keeps input order and fails if any add fails, so for two targets A and
        // B the result is TopicTreeNodes of A's then B's TopicSubscription, or a failure. The
        // async transform only wraps the list in an immediate future.
        final ListenableFuture<TopicTreeNodes> result = Futures.transformAsync(
                Futures.allAsList(builder.build()),
                list -> Futures.immediateFuture(new TopicTreeNodes(ImmutableList.copyOf(list))),
                MoreExecutors.directExecutor());

        this.resultFuture.setFuture(result);
    }

    @Override
    public void handle(final @NotNull RequestExecution<TopicTreeNodes, TopicTreeBatchedAddRequest> execution) {
        this.scheduleRetry(execution, () -> this.sendAll(execution));
    }
}
