/*
 * Serves a request that replicates a whole subscription map, from subscriber to set of
 * subscription targets, into the local topic tree. It issues one replicateSubscription call per
 * target, collects every returned future, merges them into one and replies once through the
 * inherited sender. It makes no responsibility or null checks before replicating.
 */
package topictree;

import app.clientsession.SubscriptionTarget;
import app.futures.FutureUtils;
import app.topictree.TopicTreeReplicateAllRequest;
import com.google.common.collect.ImmutableList;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.MoreExecutors;
import com.google.inject.Inject;
import com.hivemq.bootstrap.ioc.lazysingleton.LazySingleton;
import com.hivemq.extension.sdk.api.annotations.NotNull;
import app.handler.AbstractRequestHandler;
import handler.RequestHandler;
import responses.ResponseCallback;
import services.TopicTreeService;

import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@LazySingleton
public class ReplicateFullTreeHandler extends AbstractRequestHandler implements RequestHandler<TopicTreeReplicateAllRequest> {

    private static final Logger logger = LoggerFactory.getLogger(ReplicateFullTreeHandler.class);

    @NotNull
    private final TopicTreeService topicTree;

    @Inject
    ReplicateFullTreeHandler(final @NotNull TopicTreeService topicTree) {
        this.topicTree = topicTree;
    }

    @Override
    public void handle(@NotNull final TopicTreeReplicateAllRequest request,
                       @NotNull final ResponseCallback callback,
                       @NotNull final String msgUuid) {

        if (logger.isTraceEnabled()) {
            logger.trace("Received topic tree {} request.", request.getRequestType());
        }

        final ImmutableList.Builder<ListenableFuture<Void>> futures = ImmutableList.builder();

        // Each subscriber's targets are replicated one by one; a subscriber with an empty set adds
        // no futures.
        for (Map.Entry<String, Set<SubscriptionTarget>> entry : request.getSubscriptionMap().entrySet()) {
            String subscriber = entry.getKey();
            for (SubscriptionTarget target : entry.getValue()) {
                // The subscription, shared flag and shared group come from the target; the final
                // argument is always true on this full-tree path.
                futures.add(topicTree.replicateSubscription(subscriber,
                        target.getSubscription(),
                        target.getSharedFlag(),
                        target.getSharedGroup(),
                        true));
            }
        }

        // One reply covers every target: the per-target futures are merged before sending, and
        // directExecutor runs the reply step on the thread that completes the merged future.
        sendResponseUsing(FutureUtils.mergeFutures(futures.build()), callback, request.getRequestType(), MoreExecutors.directExecutor());
    }

}
