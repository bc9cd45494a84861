/*
 * Answers cluster lookups for a subscriber's subscriptions on a topic by delegating to the topic
 * tree service. The two generic entry points overridden from AbstractDataFetcher cast their
 * argument to a shared-subscriber request and pass it to fetchSubscriptions. That method returns
 * the service's future of an immutable set of extended topic info, and getResultType supplies the
 * class token for that set type.
 */
package topictree;

import app.cluster4.ClusterContext;
import app.cluster4.ClusterIdGenerator;
import app.runtime.ClassRegistry;
import app.topictree.TopicTreeSharedSubscriberRequest;
import bucket.BucketRegistry;
import com.google.common.collect.ImmutableSet;
import com.google.common.util.concurrent.ListenableFuture;
import com.hivemq.extension.sdk.api.annotations.NotNull;
import handlers.AbstractDataFetcher;
import qualifiers.ClusterQualifier;
import qualifiers.ClusterStoreQualifier;
import request.ClusterMessage;
import request.KeyedRequest;
import services.TopicTreeService;
import topic.ExtendedTopicInfo;

import javax.inject.Inject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SubscriptionFetcher extends AbstractDataFetcher {

    private static final Logger logger = LoggerFactory.getLogger(SubscriptionFetcher.class);

    @NotNull
    private final TopicTreeService topicTree;

    @Inject
    public SubscriptionFetcher(@ClusterQualifier @NotNull BucketRegistry clusterBuckets,
                               @ClusterStoreQualifier @NotNull BucketRegistry storeBuckets,
                               @NotNull ClusterIdGenerator idGenerator,
                               ClusterContext context,
                               @NotNull TopicTreeService topicTree) {
        // The base fetcher also receives this class's logger, so its messages are logged under
        // SubscriptionFetcher.
        super(clusterBuckets,
                storeBuckets,
                idGenerator,
                context.getSerializer().get(),
                logger);
        this.topicTree = topicTree;
    }

    @NotNull
    public ListenableFuture<ImmutableSet<ExtendedTopicInfo>> fetchSubscriptions(@NotNull TopicTreeSharedSubscriberRequest request,
                                                                                @NotNull String msgUuid) {
        // Only the request's topic and subscriber reach the service; the returned future is passed
        // back as is.
        return topicTree.getSubscriptions(request.getTopic(), request.getSubscriber());
    }

    @NotNull
    @Override
    protected Class<ImmutableSet<ExtendedTopicInfo>> getResultType() {
        // The class token comes from ClassRegistry because Java has no literal for a parameterized
        // type such as ImmutableSet<ExtendedTopicInfo>.class.
        return ClassRegistry.immutableSetClass();
    }

    @Override
    @NotNull
    public ListenableFuture fetchSubscriptionsByRequest(@NotNull KeyedRequest request, @NotNull String msgUuid) {
        // The cast throws ClassCastException for any request that is not a
        // TopicTreeSharedSubscriberRequest.
        return fetchSubscriptions((TopicTreeSharedSubscriberRequest) request, msgUuid);
    }

    @Override
    @NotNull
    public ListenableFuture fetchSubscriptionsByMessage(@NotNull ClusterMessage message, @NotNull String msgUuid) {
        // The same cast applies to messages: only a message that is itself a
        // TopicTreeSharedSubscriberRequest gets past it.
        return fetchSubscriptions((TopicTreeSharedSubscriberRequest) message, msgUuid);
    }

}
