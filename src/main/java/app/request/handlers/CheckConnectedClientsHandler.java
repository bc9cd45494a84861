/*
 * Answers a request carrying client ids with the subset that the persistence service's intersect
 * returns, wrapped in a ClientIdSet. The lookup runs on the calling thread, and any throwable from
 * it is logged and turned into a FAILED reply, so a failing lookup still produces an answer.
 */
package app.request.handlers;

import com.google.common.base.Preconditions;
import com.google.inject.Inject;
import com.hivemq.bootstrap.ioc.lazysingleton.LazySingleton;
import com.hivemq.extension.sdk.api.annotations.NotNull;

import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import app.handler.AbstractRequestHandler;
import handler.RequestHandler;
import app.clientsession.PersistenceService;
import responses.ResponseCallback;
import responses.ResponseStatus;
import session.request.CheckConnectedClientsAtNodeRequest;
import session.request.ClientIdSet;

@LazySingleton
public class CheckConnectedClientsHandler extends AbstractRequestHandler
        implements RequestHandler<CheckConnectedClientsAtNodeRequest> {

    private final static Logger logger = LoggerFactory.getLogger(CheckConnectedClientsHandler.class);

    /**
     * The handler holds no state besides this service.
     */
    @NotNull
    private final PersistenceService clientService;

    @Inject
    CheckConnectedClientsHandler(@NotNull final PersistenceService clientService) {
        this.clientService = clientService;
    }

    @Override
    public void handle(@NotNull final CheckConnectedClientsAtNodeRequest request,
                       @NotNull final ResponseCallback callback,
                       @NotNull final String senderId) {
        // Null arguments throw NullPointerException here, before the try block, so no reply is
        // sent for them.
        Preconditions.checkNotNull(request,"Request must not be null");
        Preconditions.checkNotNull(callback, "Response must not be null");
        Preconditions.checkNotNull(senderId, "Sender must not be null");

        if (logger.isTraceEnabled()) {
            logger.trace("Received check connected clients request from {}", senderId);
        }

        try {
            // Example: if the request holds ids {a, b, c} and intersect yields {b}, the reply is a
            // ClientIdSet holding only b.
            final Set<String> connected = clientService.intersect(request.getClientIds());
            callback.reply(new ClientIdSet(connected));
        } catch (Throwable t) {
            logger.error("Exceptions while handling check connected clients request.", t);
            callback.reply(ResponseStatus.FAILED);
        }
    }
}
