/*
 * Answers a query for the subscribers of one concrete topic. After null checks and a trace log of
 * the segment key, checkBucketForQuery on the request name must pass. Only then does
 * TopicTreeService.getSubscribersForTopic run with the whole request, and its future is answered
 * through sendResponse with a direct executor. No wildcard shortcut exists in this handler, so
 * every request goes through the bucket check.
 */
package topictree;

import app.topictree.TopicTreeGetSubscriberTopicRequest;
import app.topictree.TopicTreeSubscriberTopicResult;

import com.google.common.base.Preconditions;
import com.google.common.util.concurrent.MoreExecutors;
import com.hivemq.extension.sdk.api.annotations.NotNull;

import javax.inject.Inject;

import RequestHandlers.AbstractRequestHandler2;
import handler.RequestHandler;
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
 * The handler for a get subscriber topic request.
 *
 */
public class TopicTreeGetSubscriberTopicHandler extends AbstractRequestHandler2 implements RequestHandler<TopicTreeGetSubscriberTopicRequest> {

    private static final Logger logger = LoggerFactory.getLogger(TopicTreeGetSubscriberTopicHandler.class);

    /**
     * Service that resolves subscribers for a topic from the request passed to it.
     */
    @NotNull
    private final TopicTreeService topicTree;

    @Inject
    public TopicTreeGetSubscriberTopicHandler(@ClusterQualifier @NotNull BucketRegistry clusterBucketRegistry,
                                              @ClusterStoreQualifier @NotNull BucketRegistry clusterStoreBucketRegistry,
                                              @NotNull ClusterIdGenerator clusterIdGenerator,
                                              @NotNull ClusterContext clusterContext,
                                              @NotNull TopicTreeService topicTree) {
        // The serializer is obtained through get() once at construction and passed with the
        // registries and the id generator to AbstractRequestHandler2.
        super(
                clusterBucketRegistry,
                clusterStoreBucketRegistry,
                clusterIdGenerator,
                clusterContext.getSerializer().get()
        );
        this.topicTree = topicTree;
    }

    @Override
    public void handle(@NotNull final TopicTreeGetSubscriberTopicRequest request,
                       @NotNull final ResponseCallback callback,
                       @NotNull final String senderClusterNodeId) {
        // checkNotNull throws NullPointerException out of handle; no reply is made for a null
        // argument.
        Preconditions.checkNotNull(request, "Request must not be null");
        Preconditions.checkNotNull(callback, "Response must not be null");
        Preconditions.checkNotNull(senderClusterNodeId, "Sender must not be null");

        if (logger.isTraceEnabled()) {
            logger.trace("Received topic tree GET subscriber topic request for topic: {}", request.getSegmentKey());
        }

        // TopicTreeSubscriberTopicResult.class is the expected result type handed to the check.
        // When the check fails, no lookup runs and this method makes no reply of its own.
        if (checkBucketForQuery(request.getRequestName(), callback, TopicTreeSubscriberTopicResult.class)) {
            // With directExecutor, the response step runs on the thread that completes the lookup
            // future.
            sendResponse(topicTree.getSubscribersForTopic(request), callback, request.getRequestType(), MoreExecutors.directExecutor());
        }

    }
}
