/*
 * Stores one replicated client session that arrives in the V43 format. After the inherited
 * isValidSession check passes, the NOT_SET placeholder in the session's extra client info is
 * replaced with this node's encoded cluster id. The session is then converted with
 * SessionInfo.toSessionState and handed to replicateSession with its timestamp and expiry
 * interval. The resulting future goes to the inherited respond. A request that fails the check
 * only triggers sendMissingClient and writes nothing.
 */
package app.session.replication;

import bucket.BucketRegistry;
import app.clientsession.PersistenceService;
import app.cluster4.ClusterContext;
import app.cluster4.ClusterIdGenerator;
import channel.ClientChannelRegistry;
import qualifiers.ClusterQualifier;
import qualifiers.ClusterStoreQualifier;
import handler.RequestHandler;
import app.request.VarintCodec;
import cluster5.ClusterMessenger;

import com.google.common.base.Preconditions;
import com.google.inject.Inject;
import com.hivemq.bootstrap.ioc.lazysingleton.LazySingleton;
import com.hivemq.extension.sdk.api.annotations.NotNull;

import codec.KeyCodec;

import net.logstash.logback.argument.StructuredArguments;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import responses.ResponseCallback;
import session.ClientInfo;
import session2.SessionInfo;
import replication.clientsession.ClientSessionReplicationRequestV43;

@LazySingleton
public class SessionReplicationHandler extends VarintCodec implements RequestHandler<ClientSessionReplicationRequestV43> {

    private static final Logger LOG = LoggerFactory.getLogger(SessionReplicationHandler.class);

    /**
     * Target of replicateSession; the other collaborators live in VarintCodec.
     */
    private final @NotNull PersistenceService clientRegistry;

    @Inject
    SessionReplicationHandler(final @NotNull PersistenceService clientRegistry,
                              final @ClusterQualifier @NotNull BucketRegistry bucketRegistry,
                              final @ClusterStoreQualifier @NotNull BucketRegistry storeBucketRegistry,
                              final @NotNull ClusterIdGenerator idGenerator,
                              final @NotNull ClusterContext context,
                              final @NotNull ClientChannelRegistry channelRegistry,
                              final @NotNull ClusterMessenger messenger) {
        // Only the message serializer is taken from the cluster context. Everything else is passed
        // on to VarintCodec.
        super(bucketRegistry, storeBucketRegistry, idGenerator, context.getSerializer().getMessageSerializer(), channelRegistry,
                messenger);
        this.clientRegistry = clientRegistry;
    }

    @Override
    public void handle(final @NotNull ClientSessionReplicationRequestV43 request,
                       final @NotNull ResponseCallback callback,
                       final @NotNull String sender) {
        Preconditions.checkNotNull(request, "Request must not be null");
        Preconditions.checkNotNull(callback, "Response must not be null");
        Preconditions.checkNotNull(sender, "Sender must not be null");

        if (LOG.isTraceEnabled()) {
            LOG.trace("Received client session replication request for client {}.",
                    StructuredArguments.value("clientId", request.getClientId()));
        }

        // The session is read here but used only after validation passes.
        final SessionInfo session = request.getSession();

        // The callback and Void.class go to isValidSession. On false, this method sends no reply
        // of its own, only sendMissingClient, and returns before anything is stored.
        if (!isValidSession(request.getRequestName(), callback, Void.class)) {
            sendMissingClient(request.getClientId());
            return;
        }

        // A null extra skips the placeholder step, and the session is stored as received.
        final ClientInfo clientInfo = session.getExtra();
        // replace the NOT_SET placeholder with this node's encoded id
        if (clientInfo != null && clientInfo.getClientId().equals("NOT_SET")) {
            // idGenerator is the inherited field that was given to the superclass constructor.
            clientInfo.setClientId(KeyCodec.encode(idGenerator.getClusterId()));
        }

        // The conversion runs after the placeholder change, so the converted session carries the
        // new id. respond is called here without an executor, unlike the batch handlers.
        respond(clientRegistry.replicateSession(request.getClientId(),
                SessionInfo.toSessionState(session),
                request.getTimestamp(),
                request.getExpiryInterval()), callback, request.getRequestType());
    }
}
