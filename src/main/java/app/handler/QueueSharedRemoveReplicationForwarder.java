/*
 * Applies a replicated shared-subscription removal to the local queued-message store. The
 * constructor wires the forwarder base class from the bucket registries, the id generator, the
 * cluster serializer and this class's logger. Unlike the sibling forwarders, it passes
 * MoreExecutors.newDirectExecutorService rather than the plain direct executor. forwardMessage and
 * forwardRequest cast their argument to the replication request and call forward, which passes
 * client id, topic and queue to the store's three-argument removeShared.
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
import replication.queue.QueueSharedRemoveReplicationRequest;
import request.ClusterMessage;
import request.KeyedRequest;

public class QueueSharedRemoveReplicationForwarder extends AbstractRequestForwarder {

    @NotNull
    private static final Logger logger = LoggerFactory.getLogger(QueueSharedRemoveReplicationForwarder.class);

    @NotNull
    private final QueuedMessageStore delegate;

    @Inject
    protected QueueSharedRemoveReplicationForwarder(@ClusterQualifier @NotNull final BucketRegistry clusterBucketRegistry,
                               @ClusterStoreQualifier @NotNull final BucketRegistry storeBucketRegistry,
                               @NotNull final ClusterIdGenerator clusterIdGenerator,
                               @NotNull final ClusterContext clusterContext,
                               @NotNull final QueuedMessageStore delegate) {
        // newDirectExecutorService also runs tasks on the submitting thread, but as an
        // ExecutorService it adds the shutdown and termination methods that a plain Executor
        // lacks.
        super(clusterBucketRegistry,
                storeBucketRegistry,
                clusterIdGenerator,
                clusterContext.getSerializer().getInstance(),
                logger,
                MoreExecutors.newDirectExecutorService()
        );
        this.delegate = delegate;
    }

    @NotNull
    public ListenableFuture<Void> forward(@NotNull final QueueSharedRemoveReplicationRequest request, @NotNull final String nodeId) {
        // The queue value picks the three-argument removeShared of the queued-message store, which
        // is a different call from the two-argument removeShared on AsyncPersistence.
        return delegate.removeShared(request.getClientId(), request.getTopic(), request.getQueue());
    }

    @Override
    @NotNull
    public ListenableFuture forwardMessage(@NotNull final ClusterMessage message, @NotNull final String nodeId) {
        // A message of another type makes the cast throw ClassCastException.
        return forward((QueueSharedRemoveReplicationRequest) message, nodeId);
    }

    @Override
    @NotNull
    public ListenableFuture forwardRequest(@NotNull final KeyedRequest request, @NotNull final String nodeId) {
        return forward((QueueSharedRemoveReplicationRequest) request, nodeId);
    }

}
