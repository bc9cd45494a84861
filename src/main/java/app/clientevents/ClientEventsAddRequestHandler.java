/*
 * Handles incoming add requests by passing each request and its response callback straight to the
 * event store, which answers through that callback; the sending node id is not used.
 */
package app.clientevents;

import handler.RequestHandler;
import responses.ResponseCallback;

import com.hivemq.extension.sdk.api.annotations.NotNull;

import javax.inject.Inject;

public class ClientEventsAddRequestHandler implements RequestHandler<ClientEventsAddRequest> {

    @NotNull private final ClientEventService2 store;

    @Inject
    public ClientEventsAddRequestHandler(@NotNull final ClientEventService2 store) {
        this.store = store;
    }

    @Override
    public void handle(
            @NotNull final ClientEventsAddRequest request,
            @NotNull final ResponseCallback callback,
            @NotNull final String fromNodeId) {
        store.publish(request, callback);
    }
}
