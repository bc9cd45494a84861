/*
 * Handles a release request for one packet of a client. When the request carries a retained value,
 * it calls updateLimits with the packet id, that value, the timestamp and the sequence number.
 * When the retained value is null, it calls releaseResource with the client id and packet id
 * alone. Both handle overloads cast to the pubrel request and delegate to removeSubscription, and
 * the declared result type is Void.
 */
package app.handler;

import app.cluster4.ClusterContext;
import app.cluster4.ClusterIdGenerator;
import bucket.BucketRegistry;
import clientqueue.AsyncPersistence;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.MoreExecutors;
import com.hivemq.extension.sdk.api.annotations.NotNull;
import qualifiers.ClusterQualifier;
import qualifiers.ClusterStoreQualifier;
import replication.queue.QueuePubrelRequest;
import request.ClusterMessage;
import request.KeyedRequest;
import requesthandler.AbstractRequestHandler;

import javax.inject.Inject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SubscriptionRemoveHandler extends AbstractRequestHandler {

    private static final Logger logger = LoggerFactory.getLogger(SubscriptionRemoveHandler.class);

    @NotNull
    private final AsyncPersistence service;

    @Inject
    protected SubscriptionRemoveHandler(@ClusterQualifier final @NotNull BucketRegistry clusterConf,
                                        @ClusterStoreQualifier final @NotNull BucketRegistry clusterStoreConf,
                                        final @NotNull ClusterIdGenerator idGeneratorService, final @NotNull ClusterContext clusterCommunicator,
                                        @NotNull final AsyncPersistence service) {
        // The codec comes from the cluster communicator's serializer; the direct executor runs
        // submitted tasks on the submitting or completing thread.
        super(clusterConf, clusterStoreConf, idGeneratorService, clusterCommunicator.getSerializer().getCodec(), logger, MoreExecutors.directExecutor());

        this.service = service;
    }

    @NotNull
    public ListenableFuture<Void> removeSubscription(@NotNull final QueuePubrelRequest removeRequest, @NotNull final String senderClientId) {

        // The null check on getRetained is the only branch. A request with a retained value goes
        // to updateLimits and never reaches releaseResource.
        if (removeRequest.getRetained() != null) {
            // The timestamp and sequence number are read from the request only on this path.
            return service.updateLimits(removeRequest.getClientId(), removeRequest.getPacketId(), removeRequest.getRetained(), removeRequest.getTimestamp(), removeRequest.getSequenceNumber());
        }

        // On this path the request's timestamp and sequence number are not read; only the client
        // id and packet id are passed.
        return service.releaseResource(removeRequest.getClientId(), removeRequest.getPacketId());
    }

    @NotNull
    @Override
    protected Class<Void> getResultType() {
        // Void matches the ListenableFuture<Void> returned by both service calls.
        return Void.class;
    }

    @Override
    @NotNull
    public ListenableFuture handle(@NotNull final KeyedRequest req, @NotNull final String senderClientId) {
        // The cast throws ClassCastException for any request that is not a pubrel request.
        return removeSubscription((QueuePubrelRequest) req, senderClientId);
    }

    @Override
    @NotNull
    public ListenableFuture handle(@NotNull final ClusterMessage req, @NotNull final String senderClientId) {
        // Same cast and delegation as the keyed overload.
        return removeSubscription((QueuePubrelRequest) req, senderClientId);
    }
}
