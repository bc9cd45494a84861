/*
 * Answers a query for the subscribers that match a topic filter by calling
 * TopicTreeService.getSubscribersForFilter with the whole request. When the request's subscriber
 * value contains a wildcard according to TopicUtils.containsWildcard, the query runs with no
 * bucket check. Otherwise checkBucketForQuery on the request name must pass first. Both paths
 * reply through sendResponse with a direct executor.
 */
package topictree;

import app.topictree.TopicTreeGetSubscriberFilterRequest;
import app.topictree.TopicTreeSubscriberFilterResult;

import com.google.common.base.Preconditions;
import com.google.common.util.concurrent.MoreExecutors;
import com.hivemq.extension.sdk.api.annotations.NotNull;

import javax.inject.Inject;

import RequestHandlers.AbstractRequestHandler2;
import handler.RequestHandler;
import app.replication.providers.TopicUtils;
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
 * The topic filter get subscriber handler is used to query subscribers for a filter at a remote node.
 * <p>
 * The request will send a topic filter. The matching subscriptions will be queried and returned to the sender.
 */
public class TopicTreeGetSubscriberFilterHandler extends AbstractRequestHandler2 implements RequestHandler<TopicTreeGetSubscriberFilterRequest> {

    private static final Logger logger = LoggerFactory.getLogger(TopicTreeGetSubscriberFilterHandler.class);

    /**
     * Service that evaluates the filter query; it receives the request object itself, not single
     * fields.
     */
    @NotNull
    private final TopicTreeService topicTree;

    @Inject
    public TopicTreeGetSubscriberFilterHandler(@ClusterQualifier @NotNull BucketRegistry clusterBucketRegistry,
                                               @ClusterStoreQualifier @NotNull BucketRegistry clusterStoreBucketRegistry,
                                               @NotNull ClusterIdGenerator clusterIdGenerator,
                                               @NotNull ClusterContext clusterContext,
                                               @NotNull TopicTreeService topicTree) {
        super(
                clusterBucketRegistry,
                clusterStoreBucketRegistry,
                clusterIdGenerator,
                clusterContext.getSerializer().get()
        );
        this.topicTree = topicTree;
    }

    @Override
    public void handle(@NotNull final TopicTreeGetSubscriberFilterRequest request,
                       @NotNull final ResponseCallback callback,
                       @NotNull final String senderClusterNodeId) {
        // checkNotNull throws NullPointerException out of handle, since there is no catch here.
        Preconditions.checkNotNull(request, "Request must not be null");
        Preconditions.checkNotNull(callback, "Response must not be null");
        Preconditions.checkNotNull(senderClusterNodeId, "Sender must not be null");

        if (logger.isTraceEnabled()) {
            logger.trace("Received topic tree GET subscriber filter request for topic filter: {}", request.getSegmentKey());
        }

        /*
            Wildcard topic filters skip the bucket check.
         */
        if(TopicUtils.containsWildcard(request.getSubscriber())) {
            // Both branches make the same call with the same executor, so a change to the query or
            // to how it is answered has to be made in both.
            sendResponse(topicTree.getSubscribersForFilter(request), callback, request.getRequestType(), MoreExecutors.directExecutor());
        } else {
            // TopicTreeSubscriberFilterResult.class is given to the check as the expected result
            // type. On false, no query is made and this method sends nothing itself.
            if (checkBucketForQuery(request.getRequestName(), callback, TopicTreeSubscriberFilterResult.class)) {
                sendResponse(topicTree.getSubscribersForFilter(request), callback, request.getRequestType(), MoreExecutors.directExecutor());
            }
        }
    }
}
