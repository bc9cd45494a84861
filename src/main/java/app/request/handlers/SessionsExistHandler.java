/*
 * Answers a sessions-exist query from another node with whatever the persistence service's
 * mapSnapshot returns for the request. Any exception becomes a FAILED reply.
 */
package app.request.handlers;

import app.clientsession.PersistenceService;
import app.handler.AbstractRequestHandler;
import handler.RequestHandler;

import com.hivemq.extension.sdk.api.annotations.NotNull;

import javax.inject.Inject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import responses.ResponseCallback;
import responses.ResponseStatus;
import session.request.SessionsExistRequest;

public class SessionsExistHandler extends AbstractRequestHandler implements RequestHandler<SessionsExistRequest> {

    private static final Logger LOG = LoggerFactory.getLogger(SessionsExistHandler.class);

    private final PersistenceService sessionRegistry;

    @Inject
    public SessionsExistHandler(final PersistenceService sessionRegistry) {
        this.sessionRegistry = sessionRegistry;
    }

    @Override
    public void handle(final @NotNull SessionsExistRequest request,
                       final @NotNull ResponseCallback callback,
                       final @NotNull String sender) {
        try {
            // The whole request object is handed to mapSnapshot. Its result is replied
            // synchronously and unchanged, without going through the inherited respond.
            callback.reply(sessionRegistry.mapSnapshot(request));
        } catch (Exception e) {
            callback.reply(ResponseStatus.FAILED);
            LOG.error("Exception in SessionsExistRequest handling ", e);
        }
    }
}
