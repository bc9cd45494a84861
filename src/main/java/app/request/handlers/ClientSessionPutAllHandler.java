/*
 * Stores a batch of replicated sessions sent by another node and answers once all stores have
 * finished. The client id, session, timestamp and vector clock of each entry go to putSession. The
 * resulting futures are gathered into one list and merged by FutureUtils.combine. The inherited
 * respondOnExecutor then delivers the merged outcome on the injected pool executor.
 */
package app.request.handlers;

import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.ListeningExecutorService;
import com.google.inject.Inject;
import com.hivemq.bootstrap.ioc.lazysingleton.LazySingleton;
import com.hivemq.extension.sdk.api.annotations.NotNull;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import app.handler.AbstractRequestHandler;
import handler.RequestHandler;
import app.clientsession.PersistenceService;
import responses.ResponseCallback;
import session.request.ClientSessionPutAllRequest;
import session.request.ClientSessionReplicationRequest;
import app.futures.FutureUtils;
import app.guice.annotations.PoolExecutor;

@LazySingleton
public class ClientSessionPutAllHandler extends AbstractRequestHandler
        implements RequestHandler<ClientSessionPutAllRequest> {

    private final static Logger logger = LoggerFactory.getLogger(ClientSessionPutAllHandler.class);

    @NotNull
    private final PersistenceService clientService;

    /**
     * Pool executor handed to respondOnExecutor for delivering the combined result.
     */
    @NotNull
    private final ListeningExecutorService executor;

    @Inject
    ClientSessionPutAllHandler(@NotNull final PersistenceService clientService,
                               @PoolExecutor @NotNull final ListeningExecutorService executor) {
        this.clientService = clientService;
        this.executor = executor;
    }

    @Override
    public void handle(@NotNull final ClientSessionPutAllRequest request,
                       @NotNull final ResponseCallback callback,
                       @NotNull final String senderId) {
        Preconditions.checkNotNull(request, "Request must not be null");
        Preconditions.checkNotNull(callback, "Response must not be null");
        Preconditions.checkNotNull(senderId, "Sender must not be null");

        if (logger.isTraceEnabled()) {
            logger.trace("Received client session put all request from node {}.", senderId);
        }
        // An immutable list builder collects one Void future per session, in request order.
        final ImmutableList.Builder<ListenableFuture<Void>> builder = ImmutableList.builder();
        // Every putSession call is issued before the combined future exists. An empty session list
        // produces an empty list handed to combine.
        for (final ClientSessionReplicationRequest session : request.getSessions()) {
            builder.add(clientService.putSession(session.getClientId(), session.getSession(),
                    session.getTimestamp(), session.getVectorClock()));
        }
        // A single reply covers the whole batch; no per-session status is returned.
        respondOnExecutor(FutureUtils.combine(builder.build()), callback, request.getRequestType(), executor);
    }
}
