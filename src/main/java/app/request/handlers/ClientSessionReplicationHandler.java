/*
 * Applies a replicated session for one client on the node allowed to write it, and forwards it
 * otherwise. After the null checks, checkResponsibleForWrite runs with Void as the reply type. If
 * it fails, forwardToOwner is called with the client id and the method returns. If it passes, the
 * client id, session, timestamp and vector clock go to replicateSession, and the inherited respond
 * answers with the outcome and the request type.
 */
package app.request.handlers;

import com.google.common.base.Preconditions;
import com.google.inject.Inject;
import com.hivemq.bootstrap.ioc.lazysingleton.LazySingleton;
import com.hivemq.extension.sdk.api.annotations.NotNull;

import net.logstash.logback.argument.StructuredArguments;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import base.ForwardingRequestHandler;
import handler.RequestHandler;
import bucket.BucketRegistry;
import channel.ClientChannelRegistry;
import app.clientsession.PersistenceService;
import cluster5.ClusterMessenger;
import qualifiers.ClusterQualifier;
import qualifiers.ClusterStoreQualifier;
import session.ClientSession;
import responses.ResponseCallback;
import session.request.ClientSessionReplicationRequest;
import app.cluster4.ClusterContext;
import app.cluster4.ClusterIdGenerator;

@LazySingleton
public class ClientSessionReplicationHandler extends ForwardingRequestHandler
        implements RequestHandler<ClientSessionReplicationRequest> {

    private final static Logger logger = LoggerFactory.getLogger(ClientSessionReplicationHandler.class);

    @NotNull
    private final PersistenceService clientService;

    @Inject
    ClientSessionReplicationHandler(@NotNull final PersistenceService clientService,
                                    @ClusterQualifier @NotNull final BucketRegistry clusterBuckets,
                                    @ClusterStoreQualifier @NotNull final BucketRegistry storeBuckets,
                                    @NotNull final ClusterIdGenerator clusterIdGenerator,
                                    @NotNull final ClusterContext clusterContext,
                                    @NotNull final ClientChannelRegistry channelRegistry,
                                    @NotNull final ClusterMessenger clusterMessenger) {
        // The channel registry and cluster messenger go only to the forwarding superclass; this
        // class keeps neither.
        super(clusterBuckets, storeBuckets, clusterIdGenerator, clusterContext.getSerializer().getCodec(),
                channelRegistry, clusterMessenger);
        this.clientService = clientService;
    }

    @Override
    public void handle(@NotNull final ClientSessionReplicationRequest request,
                       @NotNull final ResponseCallback callback,
                       @NotNull final String senderId) {
        Preconditions.checkNotNull(request, "Request must not be null");
        Preconditions.checkNotNull(callback, "Response must not be null");
        Preconditions.checkNotNull(senderId, "Sender must not be null");

        if (logger.isTraceEnabled()) {
            logger.trace("Received client session replication request for client {}.", StructuredArguments.value("clientId", request.getClientId()));
        }

        // The session is read before the responsibility check but is only used when this node
        // passes it.
        final ClientSession session = request.getSession();

        // This is the write check, whereas the session get handler uses the read check.
        if (!checkResponsibleForWrite(request.getRequestName(), callback, Void.class)) {
            forwardToOwner(request.getClientId());
            return;
        }

        // Session, timestamp and QoS go unchanged to replicateSession. The put-all handler
        // stores the same request type through putSession instead.
        respond(clientService.replicateSession(request.getClientId(), session,
                request.getTimestamp(), request.getVectorClock()), callback, request.getRequestType());
    }
}
