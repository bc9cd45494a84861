/*
 * Takes a list of client ids from another node and replies with the result of filtering them
 * against local session persistence. It answers FAILED if that step throws.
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
import session.request.MissingSessionsRequest;

public class MissingSessionHandler extends AbstractRequestHandler implements RequestHandler<MissingSessionsRequest> {

    private static final Logger LOG = LoggerFactory.getLogger(MissingSessionHandler.class);

    private final PersistenceService sessionRegistry;

    @Inject
    public MissingSessionHandler(final PersistenceService sessionRegistry) {
        this.sessionRegistry = sessionRegistry;
    }

    @Override
    public void handle(final @NotNull MissingSessionsRequest request,
                       final @NotNull ResponseCallback callback,
                       final @NotNull String sender) {
        try {
            // filterExisting runs on the calling thread, and its result goes to the inherited
            // respond along with the request type. Only exceptions thrown right here lead to the
            // FAILED reply below.
            respond(sessionRegistry.filterExisting(request.getClientIds()), callback, request.getRequestType());
        } catch (Exception e) {
            callback.reply(ResponseStatus.FAILED);
            LOG.error("Exception in missing session receiver ", e);
        }
    }
}
