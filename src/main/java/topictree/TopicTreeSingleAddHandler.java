/*
 * Removes one subscription, given by subscriber, topic and shared group, from the local topic tree
 * through ClusterService2.removeSubscription, in answer to a TopicTreeRemoveRequest from another
 * node. Arguments are null-checked, the request is trace-logged, and ownership of the request name
 * is checked before anything changes. The removal future is then answered through sendResponse.
 */
package topictree;

import app.topictree.TopicTreeRemoveRequest;

import com.google.common.base.Preconditions;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.inject.Inject;
import com.hivemq.bootstrap.ioc.lazysingleton.LazySingleton;
import com.hivemq.extension.sdk.api.annotations.NotNull;

import RequestHandlers.AbstractRequestHandler2;
import handler.RequestHandler;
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
 * Handler to receive and handle topic tree add requests from other cluster nodes.
 *
 */
@LazySingleton
public class TopicTreeSingleAddHandler extends AbstractRequestHandler2 implements RequestHandler<TopicTreeRemoveRequest> {

    private final static Logger logger = LoggerFactory.getLogger(TopicTreeSingleAddHandler.class);

    /**
     * Service that holds the topic tree; only its removeSubscription is used here.
     */
    private final ClusterService2 topicTree;

    @Inject
    TopicTreeSingleAddHandler(ClusterService2 topicTree,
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
    public void handle(@NotNull TopicTreeRemoveRequest request, @NotNull ResponseCallback callback, @NotNull String senderClusterNodeId) {
        // checkNotNull throws NullPointerException out of handle, with no reply sent.
        Preconditions.checkNotNull(request, "Request must not be null");
        Preconditions.checkNotNull(callback, "Response must not be null");
        Preconditions.checkNotNull(senderClusterNodeId, "Sender must not be null");

        if(logger.isTraceEnabled()) {
            logger.trace("Received topic tree REMOVE request for topic {}", request.getTopic());
        }

        // The early return keeps removeSubscription from running when the check fails. The check
        // receives the callback and Void.class.
        if(!checkBucketOwnership(request.getRequestName(), callback, Void.class)) {
            return;
        }

        // The shared group is passed along with subscriber and topic, so the removal targets the
        // entry for that group.
        ListenableFuture<Void> future = topicTree.removeSubscription(request.getSubscriber(), request.getTopic(), request.getSharedGroup());
        sendResponse(future, callback, request.getRequestType());
    }
}
