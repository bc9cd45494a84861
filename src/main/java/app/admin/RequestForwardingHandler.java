/*
 * Forwards an extension message send request to the backend rather than answering it here. The
 * handler null-checks request, callback and sender. It then passes the request's identifier,
 * payload and options, plus the caller's callback, to the backend's sendMessageWithListener.
 */
package app.admin;

import app.handler.AbstractRequestHandler;
import handler.RequestHandler;

import com.google.common.base.Preconditions;
import com.hivemq.extension.sdk.api.annotations.NotNull;

import discovery.DalsaRelBackend;
import dalsarel.ExtensionMessageSendRequest;
import responses.ResponseCallback;

import javax.inject.Inject;

public class RequestForwardingHandler extends AbstractRequestHandler implements RequestHandler<ExtensionMessageSendRequest> {

    /**
     * Backend that receives every forwarded message; it is set once by injection.
     */
    @NotNull
    private final DalsaRelBackend backend;

    @Inject
    public RequestForwardingHandler(@NotNull final DalsaRelBackend backend) {
        this.backend = backend;
    }

    @Override
    public void handle(@NotNull final ExtensionMessageSendRequest request,
                       @NotNull final ResponseCallback callback,
                       @NotNull final String sender) {

        //noinspection ConstantConditions
        Preconditions.checkNotNull(request, "A request must never be null");
        //noinspection ConstantConditions
        Preconditions.checkNotNull(callback, "A response must never be null");
        //noinspection ConstantConditions
        Preconditions.checkNotNull(sender, "A sender must never be null");

        // The callback is handed to the backend, so no reply is sent from this method, and the
        // sender string is checked but not forwarded.
        backend.sendMessageWithListener(request.getIdentifier(), request.getPayload(), request.getOptions(), callback);
    }
}
