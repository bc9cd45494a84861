/*
 * Serves a request to add a batch of replicated subscriptions for one subscriber. Every topic in
 * the batch is checked before anything is written: an empty topic throws, and a failed
 * responsibility check on any non-wildcard key ends the call with no subscription added. Only when
 * the whole batch passes does it hand the subscriber and all subscriptions to the cluster service
 * in one call, then reply through the inherited sender.
 */
package topictree;

import app.clientsession.SubscriptionTarget;
import app.cluster4.ClusterContext;
import app.cluster4.ClusterIdGenerator;
import app.replication.providers.TopicUtils;
import app.topictree.TopicTreeReplicateBatchedAddRequest;
import bucket.BucketRegistry;
import com.google.common.base.Preconditions;
import com.google.common.util.concurrent.MoreExecutors;
import com.google.inject.Inject;
import com.hivemq.extension.sdk.api.annotations.NotNull;
import config2.ConfigReader;
import RequestHandlers.AbstractRequestHandler2;
import handler.RequestHandler;
import qualifiers.ClusterQualifier;
import qualifiers.ClusterStoreQualifier;
import responses.ResponseCallback;
import services.ClusterService2;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ReplicateBatchedAddHandler extends AbstractRequestHandler2 implements RequestHandler<TopicTreeReplicateBatchedAddRequest> {

    private static final Logger logger = LoggerFactory.getLogger(ReplicateBatchedAddHandler.class);

    @NotNull
    private final ClusterService2 topicTree;

    /**
     * Number of leading topic segments that form the responsibility key; it is read once from
     * configuration at construction, so later config changes are not picked up by this instance.
     */
    private final int distributionLevel;

    @Inject
    ReplicateBatchedAddHandler(final @NotNull ClusterService2 topicTree,
                               final @ClusterQualifier @NotNull BucketRegistry clusterBuckets,
                               final @ClusterStoreQualifier @NotNull BucketRegistry storeBuckets,
                               final @NotNull ClusterIdGenerator idGenerator,
                               final @NotNull ClusterContext context,
                               final @NotNull ConfigReader configReader) {
        super(clusterBuckets, storeBuckets, idGenerator, context.getSerializer().get());
        this.topicTree = topicTree;
        this.distributionLevel = configReader.getInt("topic-tree.distribution-level");
    }

    @Override
    public void handle(@NotNull final TopicTreeReplicateBatchedAddRequest request,
                       @NotNull final ResponseCallback callback,
                       @NotNull final String msgUuid) {
        Preconditions.checkNotNull(request, "Request must not be null");
        Preconditions.checkNotNull(callback, "Response must not be null");
        Preconditions.checkNotNull(msgUuid, "Sender must not be null");

        if (logger.isTraceEnabled()) {
            logger.trace("Received topic tree REPLICATE BATCHED ADD request for client {}",
                    request.getSubscriber());
        }

        for (SubscriptionTarget subscription : request.getSubscriptions()) {
            // checkState throws IllegalStateException, which leaves this method before the service
            // is called or the callback is used here.
            Preconditions.checkState(!subscription.getSubscription().getTopic().isEmpty(),
                    "Received empty topic in REPLICATE BATCHED ADD request");
            // The responsibility key is the first distributionLevel segments of the topic, not the
            // full topic.
            // A key containing a wildcard is not checked, as in the single-add handler.
            final String key = TopicUtils.firstSegments(subscription.getSubscription().getTopic(), distributionLevel);
            if (!TopicUtils.containsWildcard(key) && !checkResponsibility(key, callback, Void.class)) {
                return;
            }
        }

        // directExecutor runs the reply step on the thread that completes the service's future,
        // with no hand-off to another executor.
        sendResponseUsing(topicTree.addSubscriptions(request.getSubscriber(), request.getSubscriptions()),
                callback,
                request.getRequestType(),
                MoreExecutors.directExecutor());
    }

}
