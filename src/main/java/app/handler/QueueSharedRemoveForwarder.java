/*
 * Removes a client's shared-subscription entry for a topic through the asynchronous persistence
 * layer and reports a result with no payload. The class extends the result-returning forwarder
 * base, so besides wiring the base from the bucket registries, id generator, serializer, logger
 * and a direct executor, it declares its result class. forwardMessage and forwardRequest cast to
 * the shared-removal request and call forward. forward passes only the client id and the topic to
 * removeShared.
 */
package app.handler;

import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.MoreExecutors;
import com.hivemq.extension.sdk.api.annotations.NotNull;

import javax.inject.Inject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import forwarding.AbstractResultRequestForwarder;
import app.cluster4.ClusterContext;
import app.cluster4.ClusterIdGenerator;
import clientqueue.AsyncPersistence;
import bucket.BucketRegistry;
import qualifiers.ClusterQualifier;
import qualifiers.ClusterStoreQualifier;
import replication.queue.QueueSharedRemoveRequest;
import request.ClusterMessage;
import request.KeyedRequest;

public class QueueSharedRemoveForwarder extends AbstractResultRequestForwarder {

    @NotNull
    private static final Logger logger = LoggerFactory.getLogger(QueueSharedRemoveForwarder.class);

    @NotNull
    private final AsyncPersistence delegate;

    @Inject
    protected QueueSharedRemoveForwarder(@ClusterQualifier @NotNull final BucketRegistry clusterBucketRegistry,
                               @ClusterStoreQualifier @NotNull final BucketRegistry storeBucketRegistry,
                               @NotNull final ClusterIdGenerator clusterIdGenerator,
                               @NotNull final ClusterContext clusterContext,
                               @NotNull final AsyncPersistence delegate) {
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
    public ListenableFuture<Void> forward(@NotNull final QueueSharedRemoveRequest request, @NotNull final String nodeId) {
        // Only client id and topic are read from the request; the future from removeShared is
        // returned as is, so its failure is this forwarder's failure.
        return delegate.removeShared(request.getClientId(), request.getTopic());
    }

    @NotNull
    @Override
    protected Class<Void> getResultClass() {
        return Void.class;
    }

    @Override
    @NotNull
    public ListenableFuture forwardMessage(@NotNull final ClusterMessage message, @NotNull final String nodeId) {
        // The cast throws ClassCastException for any message that is not a shared-removal request.
        return forward((QueueSharedRemoveRequest) message, nodeId);
    }

    @Override
    @NotNull
    public ListenableFuture forwardRequest(@NotNull final KeyedRequest request, @NotNull final String nodeId) {
        return forward((QueueSharedRemoveRequest) request, nodeId);
    }
}
