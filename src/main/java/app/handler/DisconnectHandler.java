/*
 * Stores a link between a client id and a marker id by handing both to the async persistence
 * service, and returns that service's future unchanged. Both handle overloads cast the incoming
 * request to the marker-remove request type and delegate to disconnect, so the future the caller
 * waits on is the one from storeLinkAsync, typed as Void.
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
import replication.queue.QueueInFlightMarkerRemoveRequest;
import request.ClusterMessage;
import request.KeyedRequest;
import requesthandler.AbstractRequestHandler;

import javax.inject.Inject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DisconnectHandler extends AbstractRequestHandler {

    @NotNull
    private static final Logger logger = LoggerFactory.getLogger(DisconnectHandler.class);

    @NotNull
    private final AsyncPersistence service;

    @Inject
    protected DisconnectHandler(@ClusterQualifier final @NotNull BucketRegistry clusterConf,
                                @ClusterStoreQualifier final @NotNull BucketRegistry clusterStoreConf,
                                final @NotNull ClusterIdGenerator idGeneratorService, final @NotNull ClusterContext clusterCommunicator,
                                @NotNull final AsyncPersistence service) {
        // The codec is taken from the cluster communicator's serializer at construction time. The
        // direct executor runs any task given to it on the thread that submits or completes the
        // work, with no thread hop.
        super(clusterConf, clusterStoreConf, idGeneratorService, clusterCommunicator.getSerializer().getCodec(), logger, MoreExecutors.directExecutor());

        this.service = service;
    }

    @NotNull
    public ListenableFuture<Void> disconnect(@NotNull final QueueInFlightMarkerRemoveRequest markerId, @NotNull final String senderClientId) {

        // The client id goes first and the marker id second; nothing here waits on, wraps or
        // transforms the returned future.
        return service.storeLinkAsync(markerId.getClientId(), markerId.getMarkerId());
    }

    @NotNull
    @Override
    protected Class<Void> getResultType() {
        // Void matches the ListenableFuture<Void> that disconnect returns.
        return Void.class;
    }

    @Override
    @NotNull
    public ListenableFuture handle(@NotNull final KeyedRequest req, @NotNull final String senderClientId) {
        // The cast throws ClassCastException for any other request type, so only marker-remove
        // requests may be routed to this handler.
        return disconnect((QueueInFlightMarkerRemoveRequest) req, senderClientId);
    }

    @Override
    @NotNull
    public ListenableFuture handle(@NotNull final ClusterMessage req, @NotNull final String senderClientId) {
        // The cluster-message path does the same cast and delegation, so the two overloads behave
        // the same for the same request.
        return disconnect((QueueInFlightMarkerRemoveRequest) req, senderClientId);
    }
}
