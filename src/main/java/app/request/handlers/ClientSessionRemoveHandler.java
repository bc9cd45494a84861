/*
 * Asynchronous handler for a ClientConnectedBasicRequest. It calls createGroupSession with the
 * request's client id, clean-start flag, node id, timestamp and connection info and a null session
 * expiry interval, then maps whatever result comes back to null. The Void future therefore signals
 * only completion or failure. Both process entry points cast the request and delegate to
 * handleRemove.
 */
package app.request.handlers;

import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.MoreExecutors;
import com.google.inject.Inject;
import com.hivemq.bootstrap.ioc.lazysingleton.LazySingleton;
import com.hivemq.extension.sdk.api.annotations.NotNull;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import base.AsyncRequestHandler;
import bucket.BucketRegistry;
import app.clientsession.PersistenceService;
import app.cluster4.ClusterContext;
import app.cluster4.ClusterIdGenerator;
import cluster3.ClusterRequest;
import request.KeyedRequest;
import qualifiers.ClusterQualifier;
import qualifiers.ClusterStoreQualifier;
import session.request.ClientConnectedBasicRequest;

@LazySingleton
public class ClientSessionRemoveHandler extends AsyncRequestHandler {

    private final static Logger logger = LoggerFactory.getLogger(ClientSessionRemoveHandler.class);

    @NotNull
    private final PersistenceService clientService;

    @Inject
    ClientSessionRemoveHandler(@NotNull final PersistenceService clientService,
                               @ClusterQualifier @NotNull final BucketRegistry clusterBuckets,
                               @ClusterStoreQualifier @NotNull final BucketRegistry storeBuckets,
                               @NotNull final ClusterIdGenerator clusterIdGenerator,
                               @NotNull final ClusterContext clusterContext) {
        super(clusterBuckets, storeBuckets, clusterIdGenerator, clusterContext.getSerializer().getCodec(), logger);
        this.clientService = clientService;
    }

    @Override
    @NotNull
    protected Class<Void> getResponseClass() {
        // Void matches handleRemove, whose future always completes with null on success.
        return Void.class;
    }

    @NotNull
    public ListenableFuture<Void> handleRemove(@NotNull final ClientConnectedBasicRequest request,
                                               @NotNull final String senderId) {
        // null is passed where the create and get handlers pass the request's expiry interval.
        // Futures.transform with directExecutor runs the mapping on the completing thread: a
        // failed input future passes its failure through unchanged, and a success becomes null.
        return Futures.transform(clientService.createGroupSession(request.getClientId(), request.isCleanStart(),
                request.getNodeId(), request.getTimestamp(), request.getConnectionInfo(), null), $ -> null, MoreExecutors.directExecutor());
    }

    @Override
    @NotNull
    public ListenableFuture processRequest(@NotNull final ClusterRequest request, @NotNull final String senderId) {
        // The cast throws ClassCastException for any other request type.
        return handleRemove((ClientConnectedBasicRequest) request, senderId);
    }

    @Override
    @NotNull
    public ListenableFuture processKeyedRequest(@NotNull final KeyedRequest request, @NotNull final String senderId) {
        return handleRemove((ClientConnectedBasicRequest) request, senderId);
    }
}
