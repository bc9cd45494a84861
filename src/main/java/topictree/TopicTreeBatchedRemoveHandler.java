/*
 * Removes a batch of topic subscriptions for one subscriber from the local topic tree. Each
 * topic's key, cut to the configured distribution level, must pass checkBucketOwnership before
 * anything is removed. After all checks pass, ClusterService2.removeSubscriptions runs with the
 * subscriber and the full topic list, and its future is answered through sendResponse.
 */
package topictree;

import app.topictree.TopicTreeBatchedRemoveRequest;

import com.google.common.base.Preconditions;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.inject.Inject;
import com.hivemq.bootstrap.ioc.lazysingleton.LazySingleton;
import com.hivemq.extension.sdk.api.annotations.NotNull;

import RequestHandlers.AbstractRequestHandler2;
import handler.RequestHandler;
import common.StringPair;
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
 * Handler for batched topic tree remove requests of a client.
 *
 */
@LazySingleton
public class TopicTreeBatchedRemoveHandler extends AbstractRequestHandler2 implements RequestHandler<TopicTreeBatchedRemoveRequest> {

    private static final Logger logger = LoggerFactory.getLogger(TopicTreeBatchedRemoveHandler.class);

    @NotNull
    private final ClusterService2 topicTree;

    /**
     * Depth of topic segments used for the bucket key, read once from
     * topic-tree.distribution-level when the handler is constructed.
     */
    private final int distributionLevel;

    @Inject
    TopicTreeBatchedRemoveHandler(@NotNull ClusterService2 topicTree,
                                  @ClusterQualifier @NotNull BucketRegistry clusterBucketRegistry,
                                  @ClusterStoreQualifier @NotNull BucketRegistry clusterStoreBucketRegistry,
                                  @NotNull ClusterIdGenerator clusterIdGenerator,
                                  @NotNull ClusterContext clusterContext,
                                  @NotNull ConfigReader configReader) {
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
    public void handle(@NotNull TopicTreeBatchedRemoveRequest request,
                       @NotNull ResponseCallback callback,
                       @NotNull String senderClusterNodeId) {
        // checkNotNull throws NullPointerException out of handle; nothing here catches it.
        Preconditions.checkNotNull(request, "Request must not be null");
        Preconditions.checkNotNull(callback, "Response must not be null");
        Preconditions.checkNotNull(senderClusterNodeId, "Sender must not be null");

        if(logger.isTraceEnabled()) {
            logger.trace("Received topic tree BATCHED REMOVE request for client {}", request.getSubscriber());
        }

        // The first failed check returns before removeSubscriptions, so a batch that spans a
        // bucket this node does not own removes nothing here. An empty topic list goes straight to
        // the removal call.
        for (StringPair topic : request.getTopics()) {
            // The first element of each StringPair is the topic used for the key. The pair is
            // forwarded whole to removeSubscriptions.
            if(!checkBucketOwnership(TopicUtils.firstSegments(topic.getFirst(), distributionLevel), callback, Void.class)) {
                return;
            }
        }

        // The whole topic list is removed in one call, and one reply covers the batch.
        ListenableFuture<Void> future = topicTree.removeSubscriptions(request.getSubscriber(), request.getTopics());
        sendResponse(future, callback, request.getRequestType());
    }
}
