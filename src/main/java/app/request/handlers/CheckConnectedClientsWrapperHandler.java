/*
 * Passes the request's client ids to the persistence service's removeLocalClients and hands the
 * result to the inherited respond, together with the callback and the request type. The null
 * checks sit inside the try, so a null request is caught and answered with FAILED rather than
 * escaping.
 */
package app.request.handlers;

import com.google.common.base.Preconditions;
import com.google.inject.Inject;
import com.hivemq.bootstrap.ioc.lazysingleton.LazySingleton;
import com.hivemq.extension.sdk.api.annotations.NotNull;

import app.handler.AbstractRequestHandler;
import handler.RequestHandler;
import app.clientsession.PersistenceService;
import responses.ResponseCallback;
import responses.ResponseStatus;
import session.request.CheckConnectedClientsRequest;
import app.runtime.ThrowableHelper;

@LazySingleton
public class CheckConnectedClientsWrapperHandler extends AbstractRequestHandler implements RequestHandler<CheckConnectedClientsRequest> {

    @NotNull
    private final PersistenceService clientService;

    @Inject
    CheckConnectedClientsWrapperHandler(@NotNull final PersistenceService clientService) {
        this.clientService = clientService;
    }

    @Override
    public void handle(@NotNull final CheckConnectedClientsRequest request,
                       @NotNull final ResponseCallback callback,
                       @NotNull final String senderId) {
        try {
            Preconditions.checkNotNull(request, "Request cannot be null");
            Preconditions.checkNotNull(callback, "Response cannot be null");

            // respond comes from AbstractRequestHandler; this method only supplies the service
            // result, the callback and the request type.
            respond(clientService.removeLocalClients(request.getClientIds()), callback, request.getRequestType());
        } catch (final Throwable t) {
            // The reply is sent before logging, so a failure inside the logging helper cannot stop
            // it.
            callback.reply(ResponseStatus.FAILED);
            ThrowableHelper.logError("Exception at check connected clients request", t);
        }
    }
}
