/*
 * Marks one client active with the request's TTL on the node responsible for it. After the null
 * checks, the request name goes to checkResponsible with Void as the reply type. If that check
 * fails, this method also replies NOT_RESPONSIBLE itself before returning. On success, markActive
 * receives the client id and TTL, and the inherited respond delivers the outcome with the request
 * type.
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
import responses.ResponseStatus;
import session.request.ClientSessionSetTTLRequest;
import app.cluster4.ClusterContext;
import app.cluster4.ClusterIdGenerator;

@LazySingleton
public class ClientSessionSetTtlHandler extends BucketRequestHandler
        implements RequestHandler<ClientSessionSetTTLRequest> {

    private final static Logger logger = LoggerFactory.getLogger(ClientSessionSetTtlHandler.class);

    /**
     * Target of the markActive call; no other state is kept.
     */
    private final PersistenceService clientService;

    @Inject
    ClientSessionSetTtlHandler(final PersistenceService clientService,
                               @ClusterQualifier final BucketRegistry clusterBuckets,
                               @ClusterStoreQualifier final BucketRegistry storeBuckets,
                               final ClusterIdGenerator clusterIdGenerator,
                               final ClusterContext clusterContext) {
        super(clusterBuckets, storeBuckets, clusterIdGenerator, clusterContext.getSerializer().getCodec());
        this.clientService = clientService;
    }

    @Override
    public void handle(@NotNull ClientSessionSetTTLRequest request,
                       @NotNull ResponseCallback callback,
                       @NotNull String senderId) {
        Preconditions.checkNotNull(request, "Request must not be null");
        Preconditions.checkNotNull(callback, "Response must not be null");
        Preconditions.checkNotNull(senderId, "Sender must not be null");

        // The client id is read once and reused for both logging and markActive.
        final String clientId = request.getClientId();

        if (logger.isTraceEnabled()) {
            logger.trace("Received client session set TTL request for client {}.", StructuredArguments.value("clientId", clientId));
        }

        // Unlike the details and disconnect handlers, this one sends its own NOT_RESPONSIBLE reply
        // when the check fails.
        if (!checkResponsible(request.getRequestName(), callback, Void.class)) {
            callback.reply(ResponseStatus.NOT_RESPONSIBLE);
            return;
        }

        // The TTL is passed as read from the request, with no range check here.
        respond(clientService.markActive(clientId, request.getTtl()), callback, request.getRequestType());
    }
}
