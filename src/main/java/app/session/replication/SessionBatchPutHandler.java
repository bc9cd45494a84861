/*
 * Stores a batch of replicated client sessions that arrive in the V43 format and answers based on
 * the combined result of all the writes. For each entry, the NOT_SET placeholder in the extra
 * client info is replaced first. The V43 session is then converted with SessionInfo.toSessionState
 * and written through putSession with its timestamp and expiry interval. The futures are merged
 * with FutureUtils.allAsList and passed to the inherited respond with the pool executor.
 */
package app.session.replication;

import app.clientsession.PersistenceService;
import app.cluster4.ClusterIdGenerator;
import app.handler.AbstractRequestHandler;
import handler.RequestHandler;
import app.futures.FutureUtils;
import app.guice.annotations.PoolExecutor;

import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.ListeningExecutorService;
import com.google.inject.Inject;
import com.hivemq.bootstrap.ioc.lazysingleton.LazySingleton;
import com.hivemq.extension.sdk.api.annotations.NotNull;

import codec.KeyCodec;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import responses.ResponseCallback;
import session.ClientInfo;
import session2.SessionInfo;
import replication.clientsession.ClientSessionPutAllRequestV43;
import replication.clientsession.ClientSessionReplicationRequestV43;

@LazySingleton
public class SessionBatchPutHandler extends AbstractRequestHandler implements RequestHandler<ClientSessionPutAllRequestV43> {

    private final static Logger LOG = LoggerFactory.getLogger(SessionBatchPutHandler.class);

    private final @NotNull PersistenceService clientRegistry;
    /**
     * Pool executor handed to respond for the combined future.
     */
    private final @NotNull ListeningExecutorService executor;
    /**
     * Supplies this node's cluster id for the placeholder replacement.
     */
    private final @NotNull ClusterIdGenerator idMapper;

    @Inject
    SessionBatchPutHandler(final @NotNull PersistenceService clientRegistry,
                           final @PoolExecutor @NotNull ListeningExecutorService executor,
                           final @NotNull ClusterIdGenerator idMapper) {
        this.clientRegistry = clientRegistry;
        this.executor = executor;
        this.idMapper = idMapper;
    }

    @Override
    public void handle(final @NotNull ClientSessionPutAllRequestV43 request,
                       final @NotNull ResponseCallback callback,
                       final @NotNull String sender) {
        Preconditions.checkNotNull(request, "Request must not be null");
        Preconditions.checkNotNull(callback, "Response must not be null");
        Preconditions.checkNotNull(sender, "Sender must not be null");

        if (LOG.isTraceEnabled()) {
            LOG.trace("Received client session put all request from node {}.", sender);
        }

        final ImmutableList.Builder<ListenableFuture<Void>> futures = ImmutableList.builder();
        for (final ClientSessionReplicationRequestV43 replicationRequest : request.getSessions()) {
            // A null extra skips the placeholder step. Otherwise the change is made on the
            // incoming V43 session itself, before it is converted below.
            final ClientInfo clientInfo = replicationRequest.getSession().getExtra();
            // replace the NOT_SET placeholder with this node's encoded id
            if (clientInfo != null && clientInfo.getClientId().equals("NOT_SET")) {
                clientInfo.setClientId(KeyCodec.encode(idMapper.getClusterId()));
            }
            // toSessionState turns the V43 session into the form putSession takes, and it runs
            // after the placeholder change.
            futures.add(clientRegistry.putSession(replicationRequest.getClientId(),
                    SessionInfo.toSessionState(replicationRequest.getSession()),
                    replicationRequest.getTimestamp(),
                    replicationRequest.getExpiryInterval()));
        }

        // The futures, in the same order as the incoming sessions, are combined so that one reply
        // covers the whole batch.
        respond(FutureUtils.allAsList(futures.build()), callback, request.getRequestType(), executor);
    }
}
