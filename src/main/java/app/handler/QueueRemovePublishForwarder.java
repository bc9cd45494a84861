/*
 * Applies a single publish-removal replication request to the local queued-message store. The
 * constructor wires the forwarder base class from the bucket registries, the id generator, the
 * cluster serializer, this class's logger and a direct executor. forwardMessage and forwardRequest
 * both cast their argument to the publish-removal request and delegate to forward. forward passes
 * the request object to removePublish and returns the store's future as is, so completion and
 * failure come straight from the store.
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
import replication.queue.QueueRemovePublishReplicationRequest;
import request.ClusterMessage;
import request.KeyedRequest;

public class QueueRemovePublishForwarder extends AbstractRequestForwarder {

    private static final Logger logger = LoggerFactory.getLogger(QueueRemovePublishForwarder.class);

    @NotNull
    private final QueuedMessageStore delegate;

    @Inject
    protected QueueRemovePublishForwarder(@ClusterQualifier @NotNull final BucketRegistry clusterBucketRegistry,
                               @ClusterStoreQualifier @NotNull final BucketRegistry storeBucketRegistry,
                               @NotNull final ClusterIdGenerator clusterIdGenerator,
                               @NotNull final ClusterContext clusterContext,
                               @NotNull final QueuedMessageStore delegate) {
        // The direct executor runs any task given to it on the submitting thread, with no pool
        // hop.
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
    public ListenableFuture<Void> forward(@NotNull final QueueRemovePublishReplicationRequest request, @NotNull final String nodeId) {
        return delegate.removePublish(request);
    }

    @Override
    @NotNull
    public ListenableFuture forwardMessage(@NotNull final ClusterMessage message, @NotNull final String nodeId) {
        // A message of any other type makes this cast throw ClassCastException before the store is
        // touched.
        return forward((QueueRemovePublishReplicationRequest) message, nodeId);
    }

    @Override
    @NotNull
    public ListenableFuture forwardRequest(@NotNull final KeyedRequest request, @NotNull final String nodeId) {
        return forward((QueueRemovePublishReplicationRequest) request, nodeId);
    }

}
