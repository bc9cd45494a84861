package app.clientevents;

import com.hivemq.extension.sdk.api.annotations.NotNull;
import handler.RequestHandler;
import responses.ResponseCallback;

import javax.inject.Inject;

/**
 * Applies the replica data of a client event bucket that arrived from another node to the local
 * store, which replies through the callback.
 */
public class ClientEventsRemoveHandler implements RequestHandler<ReplicaData> {

    private final @NotNull ClientEventService2 store;

    @Inject
    public ClientEventsRemoveHandler(final @NotNull ClientEventService2 store) {
        this.store = store;
    }

    @Override
    public void handle(final @NotNull ReplicaData request, final @NotNull ResponseCallback callback,
                       final @NotNull String fromNodeId) {
        store.sendRequest(request, callback);
    }
}
