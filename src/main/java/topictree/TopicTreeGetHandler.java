/*
 * Answers another node's query for the subscriptions that match a topic. After null checks and a
 * trace log, the inherited checkBucketForQuery is asked about the request name, with
 * SplitSubscriptions as the expected result class. Only then are the SplitSubscriptions fetched
 * from TopicTreeService and returned through sendResponse with a direct executor.
 */
package topictree;

import app.topictree.TopicTreeGetRequest;

import com.google.common.base.Preconditions;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.MoreExecutors;
import com.google.inject.Inject;
import com.hivemq.bootstrap.ioc.lazysingleton.LazySingleton;
import com.hivemq.extension.sdk.api.annotations.NotNull;

import RequestHandlers.AbstractRequestHandler2;
import handler.RequestHandler;
import app.replication.providers.SplitSubscriptions;
import services.TopicTreeService;
import responses.ResponseCallback;
import qualifiers.ClusterQualifier;
import qualifiers.ClusterStoreQualifier;
import bucket.BucketRegistry;
import app.cluster4.ClusterIdGenerator;
import app.cluster4.ClusterContext;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The topic tree get handler is used to query subscriptions for a topic at a remote node.
 * The remote node replies with the subscriptions for the topic.
 *
 */
@LazySingleton
public class TopicTreeGetHandler extends AbstractRequestHandler2 implements RequestHandler<TopicTreeGetRequest> {

    private final Logger logger = LoggerFactory.getLogger(TopicTreeGetHandler.class);

    /**
     * Topic tree service that is queried, through getSubscriptions, for the subscriptions of a
     * topic.
     */
    private final TopicTreeService topicTree;

    @Inject
    TopicTreeGetHandler(TopicTreeService topicTree,
                        @ClusterQualifier BucketRegistry clusterBucketRegistry,
                        @ClusterStoreQualifier BucketRegistry clusterStoreBucketRegistry,
                        ClusterIdGenerator clusterIdGenerator,
                        ClusterContext clusterContext) {
        super(
                clusterBucketRegistry,
                clusterStoreBucketRegistry,
                clusterIdGenerator,
                clusterContext.getSerializer().get()
        );

        this.topicTree = topicTree;
    }

    @Override
    public void handle(@NotNull TopicTreeGetRequest request, @NotNull ResponseCallback callback, @NotNull String senderClusterNodeId) {
        // checkNotNull throws NullPointerException out of handle, with no reply sent on the
        // callback.
        Preconditions.checkNotNull(request, "Request must not be null");
        Preconditions.checkNotNull(callback, "Response must not be null");
        Preconditions.checkNotNull(senderClusterNodeId, "Sender must not be null");

        if(logger.isTraceEnabled()) {
            logger.trace("Received topic tree GET request for topic: {}", request.getTopic());
        }

        // This uses the query form of the check, not the checkBucketOwnership used by the write
        // handlers. On false, nothing further is done here.
        if(!checkBucketForQuery(request.getRequestName(), callback, SplitSubscriptions.class)) {
            return;
        }

        final ListenableFuture<SplitSubscriptions> future = topicTree.getSubscriptions(request.getTopic());
        // directExecutor means anything sendResponse runs through it executes on the thread that
        // completes the lookup future.
        sendResponse(future, callback, request.getRequestType(), MoreExecutors.directExecutor());
    }

}
