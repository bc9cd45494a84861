package app.clientevents;

import com.hivemq.extension.sdk.api.annotations.NotNull;
import handler.RequestHandler;
import responses.ResponseCallback;

import javax.inject.Inject;

/**
 * Answers a get request for client events that arrived from another node from the local store,
 * which replies through the callback.
 */
public class ClientEventsGetHandler implements RequestHandler<ClientEventsGetRequest> {

    private final @NotNull ClientEventService2 store;

    @Inject
    public ClientEventsGetHandler(final @NotNull ClientEventService2 store) {
        this.store = store;
    }

    @Override
    public void handle(final @NotNull ClientEventsGetRequest request, final @NotNull ResponseCallback callback,
                       final @NotNull String fromNodeId) {
        store.sendPacket(request, callback);
    }
}
