/*
 * Records a client disconnect in the shared session store on the node responsible for the
 * request's bucket. After the null checks and the responsibility check, it passes the client id,
 * reason, clean-start flag and timestamp to setSharedSession. The inherited respond then delivers
 * the outcome with the request type. A failed responsibility check ends the call with no reply
 * from this method.
 */
package app.request.handlers;

import com.google.common.base.Preconditions;
import com.google.inject.Inject;
import com.hivemq.bootstrap.ioc.lazysingleton.LazySingleton;
import com.hivemq.extension.sdk.api.annotations.NotNull;

import net.logstash.logback.argument.StructuredArguments;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import base.BucketRequestHandler;
import handler.RequestHandler;
import bucket.BucketRegistry;
import app.clientsession.PersistenceService;
import qualifiers.ClusterQualifier;
import qualifiers.ClusterStoreQualifier;
import responses.ResponseCallback;
import session.request.ClientDisconnectedRequest;
import app.cluster4.ClusterContext;
import app.cluster4.ClusterIdGenerator;

@LazySingleton
public class ClientDisconnectedHandler extends BucketRequestHandler
        implements RequestHandler<ClientDisconnectedRequest> {

    private final static Logger logger = LoggerFactory.getLogger(ClientDisconnectedHandler.class);

    /**
     * Target of the disconnect write; the handler keeps no other state of its own.
     */
    private final PersistenceService clientService;

    @Inject
    ClientDisconnectedHandler(final PersistenceService clientService,
                              @ClusterQualifier final BucketRegistry clusterBuckets,
                              @ClusterStoreQualifier final BucketRegistry storeBuckets,
                              final ClusterIdGenerator clusterIdGenerator,
                              final ClusterContext clusterContext) {
        // The cluster context is used only to reach the codec and is not stored.
        super(clusterBuckets, storeBuckets, clusterIdGenerator, clusterContext.getSerializer().getCodec());
        this.clientService = clientService;
    }

    @Override
    public void handle(@NotNull ClientDisconnectedRequest request,
                       @NotNull ResponseCallback callback,
                       @NotNull String senderId) {
        Preconditions.checkNotNull(request, "Request must not be null");
        Preconditions.checkNotNull(callback, "Response must not be null");
        Preconditions.checkNotNull(senderId, "Sender must not be null");

        if (logger.isTraceEnabled()) {
            logger.trace("Received client disconnected request for client {}.", StructuredArguments.value("clientId", request.getClientId()));
        }

        // Void.class marks that a successful answer carries no payload.
        if (!checkResponsible(request.getRequestName(), callback, Void.class)) {
            return;
        }

        // The timestamp and clean-start flag are passed unchanged; this handler does no ordering
        // or merging of its own.
        respond(clientService.setSharedSession(request.getClientId(),
                request.getReason(),
                request.isCleanStart(),
                request.getTimestamp()),
                callback, request.getRequestType());
    }
}
