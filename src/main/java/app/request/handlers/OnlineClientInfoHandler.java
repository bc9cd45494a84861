/*
 * Answers another node's request for online client information. The reply is a
 * ClientInfoCollection built from getQueuedMessages for the requested info type, or FAILED if that
 * call throws.
 */
package app.request.handlers;

import app.clientsession.PersistenceService;
import handler.RequestHandler;

import clients.ClientInfoCollection;

import com.hivemq.extension.sdk.api.annotations.NotNull;

import javax.inject.Inject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import responses.ResponseCallback;
import responses.ResponseStatus;
import session.request.OnlineClientInformationRequest;

public class OnlineClientInfoHandler implements RequestHandler<OnlineClientInformationRequest> {

    private static final Logger LOG = LoggerFactory.getLogger(OnlineClientInfoHandler.class);

    private final PersistenceService clientConnectionRegistry;

    @Inject
    public OnlineClientInfoHandler(PersistenceService clientConnectionRegistry) {
        this.clientConnectionRegistry = clientConnectionRegistry;
    }

    @Override
    public void handle(@NotNull OnlineClientInformationRequest request, @NotNull ResponseCallback callback, @NotNull String sender) {
        try {
            // This runs entirely on the calling thread. No filtering is applied, so the collection
            // holds whatever getQueuedMessages returned for the info type.
            callback.reply(new ClientInfoCollection(clientConnectionRegistry.getQueuedMessages(request.getInfoType())));
        } catch (Exception e) {
            LOG.error("Exception in online client information request.", e);
            callback.reply(ResponseStatus.FAILED);
        }
    }
}
