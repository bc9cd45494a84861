/*
 * Serves another node's query for a single ClientSession on top of AbstractQueryRequestHandler.
 * Both processKeyedRequest and processMessage cast their input to TopicTreeGetSubscriberRequest
 * and delegate to getSubscribers. getSubscribers asks QueueService for the session by segment key
 * and subscriber. getResultClass reports ClientSession as the result type to the base class.
 */
package topictree;

import app.topictree.TopicTreeGetSubscriberRequest;

import com.google.common.util.concurrent.ListenableFuture;
import com.hivemq.extension.sdk.api.annotations.NotNull;

import javax.inject.Inject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import RequestHandlers.AbstractQueryRequestHandler;
import request.ClusterMessage;
import request.KeyedRequest;
import session.ClientSession;
import app.replication.providers.QueueService;
import app.cluster4.ClusterIdGenerator;
import app.cluster4.ClusterContext;
import bucket.BucketRegistry;
import qualifiers.ClusterQualifier;
import qualifiers.ClusterStoreQualifier;

/**
 * TopicTree subscriber query handler.
 * <p>
 * The subscribers are queried and returned to the sender.
 */
public class TopicTreeSubscriberQueryHandler extends AbstractQueryRequestHandler {

    private static final Logger logger = LoggerFactory.getLogger(TopicTreeSubscriberQueryHandler.class);

    @NotNull
    private final QueueService topicTreeClient;

    @Inject
    public TopicTreeSubscriberQueryHandler(@ClusterQualifier @NotNull BucketRegistry clusterBucketRegistry,
                                           @ClusterStoreQualifier @NotNull BucketRegistry clusterStoreBucketRegistry,
                                           @NotNull ClusterIdGenerator clusterIdGenerator,
                                           @NotNull ClusterContext clusterContext,
                                           @NotNull QueueService topicTreeClient) {
        // This class's logger is passed to the base handler, so lines it logs through that logger
        // are named after this class.
        super(
                clusterBucketRegistry,
                clusterStoreBucketRegistry,
                clusterIdGenerator,
                clusterContext.getSerializer().get(),
                logger
        );
        this.topicTreeClient = topicTreeClient;
    }

    @NotNull
    public ListenableFuture<ClientSession> getSubscribers(@NotNull TopicTreeGetSubscriberRequest request,
                                                          @NotNull String senderClusterNodeId) {
        // The future from QueueService is returned as it is, with no transformation or added
        // failure handling.
        return topicTreeClient.getClientSession(request.getSegmentKey(), request.getSubscriber());
    }

    @Override
    @NotNull
    protected Class getResultClass() {
        // Result type that the base class is given for this handler's queries.
        return ClientSession.class;
    }

    @Override
    @NotNull
    public ListenableFuture processKeyedRequest(@NotNull KeyedRequest request, @NotNull String senderClusterNodeId) {
        // The cast throws ClassCastException if any KeyedRequest other than a
        // TopicTreeGetSubscriberRequest is routed here.
        return getSubscribers((TopicTreeGetSubscriberRequest) request, senderClusterNodeId);
    }

    @Override
    @NotNull
    public ListenableFuture processMessage(@NotNull ClusterMessage message, @NotNull String senderClusterNodeId) {
        // Same delegation as processKeyedRequest. A ClusterMessage of any other type fails the
        // cast with ClassCastException.
        return getSubscribers((TopicTreeGetSubscriberRequest) message, senderClusterNodeId);
    }
}
