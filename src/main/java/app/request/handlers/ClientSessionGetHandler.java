/*
 * Asynchronous handler that runs the same createGroupSession call as the create handler, but for
 * ClientConnectedRequest44 requests. It returns the persistence service's future of
 * OperationResult unchanged. processRequest and processKeyedRequest both cast the incoming request
 * and delegate to handleGet. getResponseClass tells the superclass the result type, and the
 * superclass also receives the bucket registries, the id generator, the codec and this logger.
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
import session.request.ClientConnectedRequest44;
import session.request.OperationResult;

@LazySingleton
public class ClientSessionGetHandler extends AsyncRequestHandler {

    private final static Logger logger = LoggerFactory.getLogger(ClientSessionGetHandler.class);

    @NotNull
    private final PersistenceService clientService;

    @Inject
    ClientSessionGetHandler(@NotNull final PersistenceService clientService,
                            @ClusterQualifier @NotNull final BucketRegistry clusterBuckets,
                            @ClusterStoreQualifier @NotNull final BucketRegistry storeBuckets,
                            @NotNull final ClusterIdGenerator clusterIdGenerator,
                            @NotNull final ClusterContext clusterContext) {
        // The cluster context is dereferenced here only to obtain the codec.
        super(clusterBuckets, storeBuckets, clusterIdGenerator, clusterContext.getSerializer().getCodec(), logger);
        this.clientService = clientService;
    }

    @NotNull
    public ListenableFuture<OperationResult> handleGet(@NotNull final ClientConnectedRequest44 request,
                                                       @NotNull final String senderId) {
        // The same six request fields as in the create handler go to createGroupSession, including
        // the session expiry interval; senderId is unused.
        return clientService.createGroupSession(request.getClientId(), request.isCleanStart(),
                request.getNodeId(), request.getTimestamp(), request.getConnectionInfo(),
                request.getSessionExpiryInterval());
    }

    @Override
    @NotNull
    protected Class<OperationResult> getResponseClass() {
        return OperationResult.class;
    }

    @Override
    @NotNull
    public ListenableFuture processRequest(@NotNull final ClusterRequest request, @NotNull final String senderId) {
        // The cast throws ClassCastException for any other request type, on either entry point.
        return handleGet((ClientConnectedRequest44) request, senderId);
    }

    @Override
    @NotNull
    public ListenableFuture processKeyedRequest(@NotNull final KeyedRequest request, @NotNull final String senderId) {
        return handleGet((ClientConnectedRequest44) request, senderId);
    }
}
