/*
 * Applies a batched publish-removal replication request to the local queued-message store. The
 * constructor builds the forwarder base class from the two bucket registries, the id generator,
 * the cluster serializer, this class's logger and a direct executor. The generic entry points
 * forwardMessage and forwardRequest both narrow their argument to the batched request type and
 * call forward. forward hands the whole request to removePublishesBatched and returns that future
 * unchanged.
 */
package app.handler;

import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.MoreExecutors;
import com.hivemq.extension.sdk.api.annotations.NotNull;

import javax.inject.Inject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import forwarding.AbstractRequestForwarder;
import app.cluster4.ClusterContext;
import app.cluster4.ClusterIdGenerator;
import clientqueue.QueuedMessageStore;
import bucket.BucketRegistry;
import qualifiers.ClusterQualifier;
import qualifiers.ClusterStoreQualifier;
import replication.queue.QueueRemovePublishBatchedReplicationRequest;
import request.ClusterMessage;
import request.KeyedRequest;

public class QueueRemovePublishBatchedForwarder extends AbstractRequestForwarder {

    private static final Logger logger = LoggerFactory.getLogger(QueueRemovePublishBatchedForwarder.class);

    @NotNull
    private final QueuedMessageStore delegate;

    @Inject
    protected QueueRemovePublishBatchedForwarder(@ClusterQualifier @NotNull final BucketRegistry clusterBucketRegistry,
                               @ClusterStoreQualifier @NotNull final BucketRegistry storeBucketRegistry,
                               @NotNull final ClusterIdGenerator clusterIdGenerator,
                               @NotNull final ClusterContext clusterContext,
                               @NotNull final QueuedMessageStore delegate) {
        // MoreExecutors.directExecutor runs each task on the thread that submits it rather than on
        // a pool.
        super(clusterBucketRegistry,
                storeBucketRegistry,
                clusterIdGenerator,
                clusterContext.getSerializer().getInstance(),
                logger,
                MoreExecutors.directExecutor()
        );
        this.delegate = delegate;
    }

    @NotNull
    public ListenableFuture<Void> forward(@NotNull final QueueRemovePublishBatchedReplicationRequest request, @NotNull final String nodeId) {
        // The request is passed whole, so splitting the batch into single removals is left to the
        // store.
        return delegate.removePublishesBatched(request);
    }

    @Override
    @NotNull
    public ListenableFuture forwardMessage(@NotNull final ClusterMessage message, @NotNull final String nodeId) {
        // The cast throws ClassCastException for any other message type, so routing must deliver
        // only batched publish-removal requests here.
        return forward((QueueRemovePublishBatchedReplicationRequest) message, nodeId);
    }

    @Override
    @NotNull
    public ListenableFuture forwardRequest(@NotNull final KeyedRequest request, @NotNull final String nodeId) {
        return forward((QueueRemovePublishBatchedReplicationRequest) request, nodeId);
    }

}
