/*
 * Stores a batch of replicated client sessions sent by another node and answers based on the
 * combined result of all the writes. If a session's extra client info holds the NOT_SET
 * placeholder, it is patched first. Each session is then written through putSession with its own
 * timestamp and expiry interval. The resulting futures are merged with FutureUtils.allAsList and
 * passed to the inherited respond together with the pool executor.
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
import session.request.ClientSessionPutAllRequest44;
import session.request.ClientSessionReplicationRequest;

@LazySingleton
public class SessionBatchPutAllHandler extends AbstractRequestHandler implements RequestHandler<ClientSessionPutAllRequest44> {

    private final static Logger LOG = LoggerFactory.getLogger(SessionBatchPutAllHandler.class);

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
    SessionBatchPutAllHandler(final @NotNull PersistenceService clientRegistry,
                              final @PoolExecutor @NotNull ListeningExecutorService executor,
                              final @NotNull ClusterIdGenerator idMapper) {
        this.clientRegistry = clientRegistry;
        this.executor = executor;
        this.idMapper = idMapper;
    }

    @Override
    public void handle(final @NotNull ClientSessionPutAllRequest44 request,
                       final @NotNull ResponseCallback callback,
                       final @NotNull String sender) {
        Preconditions.checkNotNull(request, "Request must not be null");
        Preconditions.checkNotNull(callback, "Response must not be null");
        Preconditions.checkNotNull(sender, "Sender must not be null");

        if (LOG.isTraceEnabled()) {
            LOG.trace("Received client session put all request from node {}.", sender);
        }

        final ImmutableList.Builder<ListenableFuture<Void>> futures = ImmutableList.builder();
        for (final ClientSessionReplicationRequest replicationRequest : request.getSessions()) {
            // getExtra may return null, and then the session is stored unchanged. Otherwise the
            // placeholder is replaced in place on the request's session object, before putSession
            // sees it.
            final ClientInfo clientInfo = replicationRequest.getSession().getExtra();
            // replace the NOT_SET placeholder with this node's encoded id
            if (clientInfo != null && clientInfo.getClientId().equals("NOT_SET")) {
                clientInfo.setClientId(KeyCodec.encode(idMapper.getClusterId()));
            }
            // Every putSession call is started inside this loop without waiting on the one before
            // it. The futures keep the order of request.getSessions().
            futures.add(clientRegistry.putSession(replicationRequest.getClientId(),
                    replicationRequest.getSession(),
                    replicationRequest.getTimestamp(),
                    replicationRequest.getExpiryInterval()));
        }

        // One combined future covers the whole batch, so the reply reflects all sessions together,
        // not each one separately.
        respond(FutureUtils.allAsList(futures.build()), callback, request.getRequestType(), executor);
    }
}
