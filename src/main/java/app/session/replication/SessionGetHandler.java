/*
 * Answers another node's request for a single client session in the V43 format. The request is
 * first checked through the inherited isValidGetRequest. The session is then read with
 * peekRetained, passing on whether the session itself should be included, and the reply is the
 * result converted by SessionInfo.fromSessionState. A request that fails the check triggers
 * sendMissingClient for the client id instead.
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

import net.logstash.logback.argument.StructuredArguments;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import responses.ResponseCallback;
import session.ClientSession;
import session2.SessionInfo;
import replication.clientsession.ClientSessionGetRequestV43;

@LazySingleton
public class SessionGetHandler extends VarintCodec implements RequestHandler<ClientSessionGetRequestV43> {

    private static final Logger LOG = LoggerFactory.getLogger(SessionGetHandler.class);

    /**
     * Source of the retained session state that is read and converted for the reply.
     */
    private final @NotNull PersistenceService clientRegistry;

    @Inject
    SessionGetHandler(final @NotNull PersistenceService clientRegistry,
                      final @ClusterQualifier @NotNull BucketRegistry bucketRegistry,
                      final @ClusterStoreQualifier @NotNull BucketRegistry storeBucketRegistry,
                      final @NotNull ClusterIdGenerator idGenerator,
                      final @NotNull ClusterContext context,
                      final @NotNull ClientChannelRegistry channelRegistry,
                      final @NotNull ClusterMessenger messenger) {
        // Only the message serializer is taken from the cluster context. The registries, id
        // generator, channel registry and messenger go to VarintCodec.
        super(bucketRegistry, storeBucketRegistry, idGenerator, context.getSerializer().getMessageSerializer(), channelRegistry,
                messenger);
        this.clientRegistry = clientRegistry;
    }

    @Override
    public void handle(final @NotNull ClientSessionGetRequestV43 request,
                       final @NotNull ResponseCallback callback,
                       final @NotNull String sender) {
        Preconditions.checkNotNull(request, "Request must not be null");
        Preconditions.checkNotNull(callback, "Response must not be null");
        Preconditions.checkNotNull(sender, "Sender must not be null");

        if (LOG.isTraceEnabled()) {
            LOG.trace("Received client session get request for client {}.",
                    StructuredArguments.value("clientId", request.getClientId()));
        }

        // The callback and ClientSession.class go into the check. When it returns false, this
        // method sends no reply of its own, only sendMissingClient, and returns before reading
        // persistence.
        if (!isValidGetRequest(request.getRequestName(), callback, ClientSession.class)) {
            sendMissingClient(request.getClientId());
            return;
        }

        // This runs synchronously: peekRetained's result is converted to the V43 SessionInfo shape
        // before the reply.
        callback.reply(SessionInfo.fromSessionState(clientRegistry.peekRetained(request.getClientId(),
                request.isIncludeSession())));
    }
}
