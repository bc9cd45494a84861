/*
 * Adds a batch of subscriptions for one subscriber to the local topic tree and replies with the
 * resulting TopicTreeNodes. Ownership is checked for each subscription, using a key cut from its
 * topic to the configured distribution level. The batch is applied only if every check passes. The
 * future from ClusterService2.addSubscriptions is wrapped into TopicTreeNodes before it reaches
 * sendResponse.
 */
package topictree;

import app.topictree.TopicTreeBatchedAddRequest;
import app.topictree.TopicTreeNodes;

import com.google.common.base.Preconditions;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.MoreExecutors;
import com.google.inject.Inject;
import com.hivemq.extension.sdk.api.annotations.NotNull;

import RequestHandlers.AbstractRequestHandler2;
import handler.RequestHandler;
import app.clientsession.SubscriptionTarget;
import app.replication.providers.TopicUtils;
import config2.ConfigReader;
import services.ClusterService2;
import responses.ResponseCallback;
import qualifiers.ClusterQualifier;
import qualifiers.ClusterStoreQualifier;
import bucket.BucketRegistry;
import app.cluster4.ClusterIdGenerator;
import app.cluster4.ClusterContext;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This replication request is used to add subscriptions to the topic tree for a client.
 */
public class TopicTreeBatchedAddHandler extends AbstractRequestHandler2 implements RequestHandler<TopicTreeBatchedAddRequest> {

    private static final Logger logger = LoggerFactory.getLogger(TopicTreeBatchedAddHandler.class);

    @NotNull
    private final ClusterService2 topicTree;

    /**
     * Depth of topic segments used for the bucket key. It is read once in the constructor from
     * topic-tree.distribution-level, so a later configuration change does not reach this handler.
     */
    private final int distributionLevel;

    @Inject
    TopicTreeBatchedAddHandler(@NotNull ClusterService2 topicTree,
                               @ClusterQualifier @NotNull BucketRegistry clusterBucketRegistry,
                               @ClusterStoreQualifier @NotNull BucketRegistry clusterStoreBucketRegistry,
                               @NotNull ClusterIdGenerator clusterIdGenerator,
                               final ClusterContext clusterContext,
                               ConfigReader configReader) {
        super(
                clusterBucketRegistry,
                clusterStoreBucketRegistry,
                clusterIdGenerator,
                clusterContext.getSerializer().get()
        );
        this.topicTree = topicTree;
        distributionLevel = configReader.getInt("topic-tree.distribution-level");
    }

    @Override
    public void handle(@NotNull final TopicTreeBatchedAddRequest request,
                       @NotNull final ResponseCallback callback,
                       @NotNull final String senderClusterNodeId) {
        // checkNotNull throws NullPointerException out of handle, since this method has no catch.
        Preconditions.checkNotNull(request, "Request must not be null");
        Preconditions.checkNotNull(callback, "Response must not be null");
        Preconditions.checkNotNull(senderClusterNodeId, "Sender must not be null");

        if (logger.isTraceEnabled()) {
            logger.trace("Received topic tree BATCHED ADD request for client {}", request.getSubscriber());
        }

        // The first failed check returns before addSubscriptions. A batch that touches any bucket
        // this node does not own therefore adds nothing here. An empty batch passes straight
        // through to the add call.
        for (SubscriptionTarget subscription : request.getSubscriptions()) {
            // The key is derived from each subscription's topic with TopicUtils.firstSegments and
            // distributionLevel, not taken from request.getRequestName() as in the single-topic
            // handlers.
            if(!checkBucketOwnership(TopicUtils.firstSegments(subscription.getSubscription().getTopic(), distributionLevel), callback, Void.class)) {
                return;
            }
        }

        // transformAsync with immediateFuture only wraps the node result in TopicTreeNodes. A
        // failed add future stays failed, and directExecutor keeps the wrapping on the completing
        // thread.
        final ListenableFuture<TopicTreeNodes> future = Futures.transformAsync(
                topicTree.addSubscriptions(request.getSubscriber(), request.getSubscriptions()),
                nodes -> Futures.immediateFuture(new TopicTreeNodes(nodes)),
                MoreExecutors.directExecutor()
        );
        sendResponse(future, callback, request.getRequestType());
    }
}
