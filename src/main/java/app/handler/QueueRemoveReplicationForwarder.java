/*
 * Removes one queued entry from the local queued-message store in response to a replication
 * request. The constructor sets up the forwarder base class from the bucket registries, the id
 * generator, the cluster serializer, this class's logger and a direct executor. forwardMessage and
 * forwardRequest cast their argument to the removal request and call forward. Unlike the
 * forwarders that pass the request whole, forward unpacks the client id, packet id, topic and
 * queue into separate arguments for remove, and returns the store's future unchanged.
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
import replication.queue.QueueRemoveReplicationRequest;
import request.ClusterMessage;
import request.KeyedRequest;

public class QueueRemoveReplicationForwarder extends AbstractRequestForwarder {

    @NotNull
    private static final Logger logger = LoggerFactory.getLogger(QueueRemoveReplicationForwarder.class);

    @NotNull
    private final QueuedMessageStore delegate;

    @Inject
    protected QueueRemoveReplicationForwarder(@ClusterQualifier @NotNull final BucketRegistry clusterBucketRegistry,
                               @ClusterStoreQualifier @NotNull final BucketRegistry storeBucketRegistry,
                               @NotNull final ClusterIdGenerator clusterIdGenerator,
                               @NotNull final ClusterContext clusterContext,
                               @NotNull final QueuedMessageStore delegate) {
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
    public ListenableFuture<Void> forward(@NotNull final QueueRemoveReplicationRequest request, @NotNull final String nodeId) {
        // The four values are read from the request in the order remove expects them: client id,
        // packet id, topic, queue; swapping two of the same type would not be caught at compile
        // time.
        return delegate.remove(request.getClientId(),
                request.getPacketId(),
                request.getTopic(),
                request.getQueue());
    }

    @Override
    @NotNull
    public ListenableFuture forwardMessage(@NotNull final ClusterMessage message, @NotNull final String nodeId) {
        // Casting to the removal request throws ClassCastException if another message type arrives
        // here.
        return forward((QueueRemoveReplicationRequest) message, nodeId);
    }

    @Override
    @NotNull
    public ListenableFuture forwardRequest(@NotNull final KeyedRequest request, @NotNull final String nodeId) {
        return forward((QueueRemoveReplicationRequest) request, nodeId);
    }

}
