/*
 * Serves a request to add one replicated subscription to the local topic tree. After rejecting
 * null arguments and logging, it runs the inherited responsibility check unless the request's
 * segment key holds a wildcard. It then passes the subscriber, topic, QoS and shared group to the
 * topic tree service and hands the result to the inherited response sender.
 */
package topictree;

import app.cluster4.ClusterContext;
import app.cluster4.ClusterIdGenerator;
import app.replication.providers.TopicUtils;
import app.topictree.TopicTreeReplicateAddRequest;
import bucket.BucketRegistry;
import com.google.common.base.Preconditions;
import com.google.inject.Inject;
import com.hivemq.bootstrap.ioc.lazysingleton.LazySingleton;
import com.hivemq.extension.sdk.api.annotations.NotNull;
import RequestHandlers.AbstractRequestHandler2;
import handler.RequestHandler;
import qualifiers.ClusterQualifier;
import qualifiers.ClusterStoreQualifier;
import responses.ResponseCallback;
import services.TopicTreeService;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@LazySingleton
public class ReplicateAddHandler extends AbstractRequestHandler2 implements RequestHandler<TopicTreeReplicateAddRequest> {

    private static final Logger logger = LoggerFactory.getLogger(ReplicateAddHandler.class);

    private final TopicTreeService topicTree;

    @Inject
    ReplicateAddHandler(final TopicTreeService topicTree,
                        final @ClusterQualifier BucketRegistry clusterBuckets,
                        final @ClusterStoreQualifier BucketRegistry storeBuckets,
                        final ClusterIdGenerator idGenerator,
                        final ClusterContext context) {
        // The serializer is taken from the cluster context once, at construction, and is shared by
        // every request this instance handles.
        super(clusterBuckets, storeBuckets, idGenerator, context.getSerializer().get());
        this.topicTree = topicTree;
    }

    @Override
    public void handle(@NotNull final TopicTreeReplicateAddRequest request,
                       @NotNull final ResponseCallback callback,
                       @NotNull final String msgUuid) {
        Preconditions.checkNotNull(request, "Request must not be null");
        Preconditions.checkNotNull(callback, "Response must not be null");
        Preconditions.checkNotNull(msgUuid, "Sender must not be null");

        // The guard avoids fetching the topic for a message that trace level would drop.
        if (logger.isTraceEnabled()) {
            logger.trace("Received topic tree REPLICATE ADD request for topic {}", request.getTopic());
        }

        // Keys with wildcards skip the responsibility check
        if (!TopicUtils.containsWildcard(request.getSegmentKey()) &&
                !checkResponsibility(request.getRequestName(), callback, Void.class)) {
            // A false responsibility result ends handling here, so nothing is added to the tree
            // for this request.
            return;
        }

        // This point is reached only when the key has a wildcard or responsibility was confirmed;
        // the service's result, the callback and the request type all go to the inherited sender
        // together.
        sendResponse(topicTree.addSubscription(request.getSubscriber(), request.getTopic(), request.getQos(), request.getSharedGroup()),
                callback,
                request.getRequestType());
    }

}
