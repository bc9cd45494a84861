/*
 * Adds a replicated item to a shared queue through the asynchronous persistence layer, recording
 * it in the payload reader first. The constructor wires the forwarder base class from the bucket
 * registries, id generator, serializer, logger and a direct executor, and keeps both
 * collaborators. forwardMessage and forwardRequest cast to the add request and call forward.
 * forward records the item's topic and QoS with a count of one, then calls sendPublishWithRetain
 * with the request's fields and returns its future unchanged.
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
import clientqueue.AsyncPersistence;
import publish.PublishMessage;
import payload.PayloadReader;
import bucket.BucketRegistry;
import qualifiers.ClusterQualifier;
import qualifiers.ClusterStoreQualifier;
import replication.queue.SharedQueueAddReplicationRequest;
import request.ClusterMessage;
import request.KeyedRequest;

public class SharedQueueAddReplicationForwarder extends AbstractRequestForwarder {

    @NotNull
    private final static Logger logger = LoggerFactory.getLogger(SharedQueueAddReplicationForwarder.class);

    @NotNull
    private final AsyncPersistence delegate;
    /**
     * Receives exactly one record call for each item this forwarder handles.
     */
    @NotNull
    private final PayloadReader statisticsCollector;

    @Inject
    SharedQueueAddReplicationForwarder(@ClusterQualifier @NotNull final BucketRegistry clusterBucketRegistry,
                     @ClusterStoreQualifier @NotNull final BucketRegistry storeBucketRegistry,
                     @NotNull final ClusterIdGenerator clusterIdGenerator,
                     @NotNull final ClusterContext clusterContext,
                     @NotNull final AsyncPersistence delegate,
                     @NotNull final PayloadReader statisticsCollector) {
        super(clusterBucketRegistry,
                storeBucketRegistry,
                clusterIdGenerator,
                clusterContext.getSerializer().getInstance(),
                logger,
                MoreExecutors.directExecutor()
        );
        this.delegate = delegate;
        this.statisticsCollector = statisticsCollector;
    }

    @NotNull
    public ListenableFuture<Void> forward(@NotNull final SharedQueueAddReplicationRequest request, @NotNull final String nodeId) {
        final PublishMessage queueItem = request.getQueueItem();
        // The record happens before the send and outside its future, so an item is counted even
        // when the send later fails. Example: one forwarded item on topic "a/b" at QoS 1 adds a
        // count of 1 for that topic and QoS.
        statisticsCollector.record(queueItem.getTopic(), 1L, queueItem.getQoS());
        // The arguments are the shared name, the literal true, the queue item, the offset, state
        // and marker, the literal false and the count; the two literals are the same for every
        // forwarded item, and only the request's fields vary.
        return delegate.sendPublishWithRetain(request.getSharedName(), true, queueItem,
                request.getOffset(), request.getState(), request.getMarker(), false, request.getCount());
    }

    @Override
    @NotNull
    public ListenableFuture forwardMessage(@NotNull final ClusterMessage message, @NotNull final String nodeId) {
        // The cast throws ClassCastException if any other message type is routed here.
        return forward((SharedQueueAddReplicationRequest) message, nodeId);
    }

    @Override
    @NotNull
    public ListenableFuture forwardRequest(@NotNull final KeyedRequest request, @NotNull final String nodeId) {
        return forward((SharedQueueAddReplicationRequest) request, nodeId);
    }

}
