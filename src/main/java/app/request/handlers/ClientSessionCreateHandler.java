/*
 * Asynchronous handler that turns a ClientConnectedRequest into a createGroupSession call on the
 * persistence service and returns its future of OperationResult. The superclass receives the
 * bucket registries, the cluster id generator, the codec and this class's logger. processRequest
 * and processKeyedRequest both cast the incoming request and delegate to handleCreate, so either
 * entry point gives the same result. getResponseClass reports OperationResult as the result type.
 */
package app.request.handlers;

import com.google.common.util.concurrent.ListenableFuture;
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
import session.request.ClientConnectedRequest;
import session.request.OperationResult;

@LazySingleton
public class ClientSessionCreateHandler extends AsyncRequestHandler {

    private final static Logger logger = LoggerFactory.getLogger(ClientSessionCreateHandler.class);

    @NotNull
    private final PersistenceService clientService;

    @Inject
    ClientSessionCreateHandler(@NotNull final PersistenceService clientService,
                               @ClusterQualifier @NotNull final BucketRegistry clusterBuckets,
                               @ClusterStoreQualifier @NotNull final BucketRegistry storeBuckets,
                               @NotNull final ClusterIdGenerator clusterIdGenerator,
                               @NotNull final ClusterContext clusterContext) {
        // The logger is passed up so that the superclass logs under this class's name.
        super(clusterBuckets, storeBuckets, clusterIdGenerator, clusterContext.getSerializer().getCodec(), logger);
        this.clientService = clientService;
    }

    @Override
    @NotNull
    protected Class<OperationResult> getResponseClass() {
        return OperationResult.class;
    }

    @NotNull
    public ListenableFuture<OperationResult> handleCreate(@NotNull final ClientConnectedRequest request,
                                                          @NotNull final String senderId) {
        // The client id, clean-start flag, node id, timestamp, connection info and session expiry
        // interval are forwarded unchanged; senderId is not used.
        return clientService.createGroupSession(request.getClientId(), request.isCleanStart(),
                request.getNodeId(), request.getTimestamp(), request.getConnectionInfo(),
                request.getSessionExpiryInterval());
    }

    @Override
    @NotNull
    public ListenableFuture processRequest(@NotNull final ClusterRequest request, @NotNull final String senderId) {
        // The cast throws ClassCastException if a request of any other type reaches this handler.
        return handleCreate((ClientConnectedRequest) request, senderId);
    }

    @Override
    @NotNull
    public ListenableFuture processKeyedRequest(@NotNull final KeyedRequest request, @NotNull final String senderId) {
        return handleCreate((ClientConnectedRequest) request, senderId);
    }
}
