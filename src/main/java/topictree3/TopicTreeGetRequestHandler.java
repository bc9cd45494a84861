/*
 * Lazily created handler for topic tree GET requests. It validates its arguments and asks the
 * inherited isResponsible whether this node serves the request name. If it does, it fetches the
 * subscriptions for the topic from TopicTreeService. It then merges the split result into one
 * SubscriptionSet and hands the pending result to the inherited respondWith. The base class gets
 * both bucket registries, the id generator and the serializer from the cluster context.
 */
package topictree3;

import RequestHandlers.AbstractRequestHandler2;
import handler.RequestHandler;

import responses.ResponseCallback;

import app.replication.providers.SplitSubscriptions;

import app.subscription.convert.SubscriptionSet;

import topictree2.TopicTreeGetRequest;

import services.TopicTreeService;

import bucket.BucketRegistry;

import qualifiers.ClusterQualifier;
import qualifiers.ClusterStoreQualifier;

import app.cluster4.ClusterContext;
import app.cluster4.ClusterIdGenerator;

import com.google.common.base.Preconditions;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.MoreExecutors;
import com.google.inject.Inject;
import com.hivemq.bootstrap.ioc.lazysingleton.LazySingleton;
import com.hivemq.extension.sdk.api.annotations.NotNull;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@LazySingleton
public class TopicTreeGetRequestHandler extends AbstractRequestHandler2 implements RequestHandler<TopicTreeGetRequest> {

    private final Logger logger = LoggerFactory.getLogger(TopicTreeGetRequestHandler.class);

    private final TopicTreeService topicTreeService;

    @Inject
    TopicTreeGetRequestHandler(final TopicTreeService topicTreeService,
                               @ClusterQualifier final BucketRegistry clusterBucketRegistry,
                               @ClusterStoreQualifier final BucketRegistry clusterStoreBucketRegistry,
                               final ClusterIdGenerator clusterIdGenerator,
                               final ClusterContext clusterContext) {
        // The serializer is resolved once here, through get(), at construction time.
        super(clusterBucketRegistry, clusterStoreBucketRegistry, clusterIdGenerator, clusterContext.getSerializer().get());
        this.topicTreeService = topicTreeService;
    }

    @Override
    public void handle(@NotNull final TopicTreeGetRequest request,
                       @NotNull final ResponseCallback response,
                       @NotNull final String requestOriginNodeId) {

        // A null argument throws NullPointerException before anything is logged or looked up.
        Preconditions.checkNotNull(request, "Request must not be null");
        Preconditions.checkNotNull(response, "Response must not be null");
        Preconditions.checkNotNull(requestOriginNodeId, "Sender must not be null");

        // The guard avoids calling getTopic and formatting the message when trace logging is off.
        if (logger.isTraceEnabled()) {
            logger.trace("Received topic tree GET request for topic: {}", request.getTopic());
        }

        // The response callback is passed in, so the base class deals with the not-responsible
        // case; this method only returns.
        if (!isResponsible(request.getRequestName(), response, SplitSubscriptions.class)) {
            return;
        }

        // The merge runs on the thread that completes the service future; if the lookup fails,
        // transformedResult fails and merge is never called.
        final var transformedResult = Futures.transform(
                topicTreeService.getSubscriptions(request.getTopic()),
                split -> SubscriptionSet.merge(split),
                MoreExecutors.directExecutor());

        // Passes the request type and the direct executor along with the still-pending merged
        // result.
        respondWith(transformedResult, response, request.getRequestType(), MoreExecutors.directExecutor());
    }
}
