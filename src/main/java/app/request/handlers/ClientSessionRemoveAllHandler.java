/*
 * Asynchronous handler that passes a ClientSessionForcePutRequest directly to the persistence
 * service's applyChanges and returns its Void future. processRequest and processKeyedRequest both
 * cast the request and delegate to handleRemoveAll. getResponseClass reports Void, so a success
 * carries no payload. The superclass receives the bucket registries, the id generator, the codec
 * and this class's logger.
 */
package app.request.handlers;

import com.google.common.util.concurrent.ListenableFuture;
import com.hivemq.bootstrap.ioc.lazysingleton.LazySingleton;
import com.hivemq.extension.sdk.api.annotations.NotNull;

import javax.inject.Inject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import base.AsyncRequestHandler;
import handler.RequestHandler;
import bucket.BucketRegistry;
import app.clientsession.PersistenceService;
import cluster3.ClusterRequest;
import request.KeyedRequest;
import qualifiers.ClusterQualifier;
import qualifiers.ClusterStoreQualifier;
import session.request.ClientSessionForcePutRequest;
import app.cluster4.ClusterContext;
import app.cluster4.ClusterIdGenerator;

@LazySingleton
public class ClientSessionRemoveAllHandler extends AsyncRequestHandler {

    private final static Logger logger = LoggerFactory.getLogger(ClientSessionRemoveAllHandler.class);

    @NotNull
    private final PersistenceService clientService;

    @Inject
    public ClientSessionRemoveAllHandler(@ClusterQualifier @NotNull final BucketRegistry clusterBuckets,
                                         @ClusterStoreQualifier @NotNull final BucketRegistry storeBuckets,
                                         @NotNull final ClusterIdGenerator clusterIdGenerator,
                                         final ClusterContext clusterContext,
                                         @NotNull final PersistenceService clientService) {
        // clusterContext carries no @NotNull, but it is dereferenced here, so a null value throws
        // NullPointerException during construction.
        super(clusterBuckets, storeBuckets, clusterIdGenerator, clusterContext.getSerializer().getCodec(), logger);
        this.clientService = clientService;
    }

    @Override
    @NotNull
    protected Class<Void> getResponseClass() {
        return Void.class;
    }

    @NotNull
    public ListenableFuture<Void> handleRemoveAll(@NotNull final ClientSessionForcePutRequest request,
                                                  @NotNull final String senderId) {
        // The whole request object is handed over without unpacking; senderId is unused.
        return clientService.applyChanges(request);
    }

    @Override
    @NotNull
    public ListenableFuture processRequest(@NotNull final ClusterRequest request, @NotNull final String senderId) {
        // A request of any other type fails here with ClassCastException, and the same holds for
        // the keyed entry point.
        return handleRemoveAll((ClientSessionForcePutRequest) request, senderId);
    }

    @Override
    @NotNull
    public ListenableFuture processKeyedRequest(@NotNull final KeyedRequest request, @NotNull final String senderId) {
        return handleRemoveAll((ClientSessionForcePutRequest) request, senderId);
    }
}
