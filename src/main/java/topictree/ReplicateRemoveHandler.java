/*
 * Serves a request to remove one replicated subscription from the local topic tree. After
 * rejecting null arguments and logging, it runs the inherited responsibility check unless the
 * segment key holds a wildcard. It then asks the topic tree service to remove the subscriber's
 * subscription for the topic and shared group, and replies with the service's result.
 */
package topictree;

import app.replication.providers.TopicUtils;
import app.topictree.TopicTreeReplicateRemoveRequest;
import com.google.common.base.Preconditions;
import com.google.common.util.concurrent.MoreExecutors;
import com.google.inject.Inject;
import com.hivemq.bootstrap.ioc.lazysingleton.LazySingleton;
import com.hivemq.extension.sdk.api.annotations.NotNull;
import app.cluster4.ClusterContext;
import app.cluster4.ClusterIdGenerator;
import bucket.BucketRegistry;
import RequestHandlers.AbstractRequestHandler2;
import handler.RequestHandler;
import qualifiers.ClusterQualifier;
import qualifiers.ClusterStoreQualifier;
import responses.ResponseCallback;
import services.TopicTreeService;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@LazySingleton
public class ReplicateRemoveHandler extends AbstractRequestHandler2 implements RequestHandler<TopicTreeReplicateRemoveRequest> {

    private static final Logger logger = LoggerFactory.getLogger(ReplicateRemoveHandler.class);

    @NotNull
    private final TopicTreeService topicTree;

    @Inject
    ReplicateRemoveHandler(final @NotNull TopicTreeService topicTree,
                           final @ClusterQualifier @NotNull BucketRegistry clusterBuckets,
                           final @ClusterStoreQualifier @NotNull BucketRegistry storeBuckets,
                           final @NotNull ClusterIdGenerator idGenerator,
                           final @NotNull ClusterContext context) {
        // The serializer is fetched from the cluster context once, at construction.
        super(clusterBuckets, storeBuckets, idGenerator, context.getSerializer().get());
        this.topicTree = topicTree;
    }

    @Override
    public void handle(@NotNull final TopicTreeReplicateRemoveRequest request,
                       @NotNull final ResponseCallback callback,
                       @NotNull final String msgUuid) {
        Preconditions.checkNotNull(request, "Request must not be null");
        Preconditions.checkNotNull(callback, "Response must not be null");
        Preconditions.checkNotNull(msgUuid, "Sender must not be null");

        // The guard skips the topic lookup when trace logging is off.
        if (logger.isTraceEnabled()) {
            logger.trace("Received topic tree REPLICATE REMOVE request for topic {}", request.getTopic());
        }

        // Keys with wildcards skip the responsibility check
        if (!TopicUtils.containsWildcard(request.getSegmentKey()) &&
                !checkResponsibility(request.getRequestName(), callback, Void.class)) {
            // A failed responsibility check stops here, so no removal is made.
            return;
        }

        // Unlike the single-add handler, the reply goes through sendResponseUsing on
        // directExecutor, so it runs on the thread that completes the removal future; QoS is not
        // passed for a removal.
        sendResponseUsing(topicTree.removeSubscription(request.getSubscriber(), request.getTopic(), request.getSharedGroup()),
                callback,
                request.getRequestType(),
                MoreExecutors.directExecutor());
    }

}
