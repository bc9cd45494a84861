/*
 * Answers a cluster request to take over a client id. It disconnects the client that currently
 * holds that id on this node and replies once that disconnect has finished. The connection is
 * looked up in the client channel registry, and if there is none the reply goes out at once.
 * Otherwise the connection is marked as disconnecting, may get a new session expiry interval, and
 * its disconnect is queued on the channel's event loop. The reply is tied to the connection's
 * disconnect future, so the requesting node hears back only after the old client is gone or the
 * disconnect has failed.
 */
package app.request.handlers;

import channel.ClientChannelRegistry;
import disconnect.ClientDisconnector;
import disconnect.DisconnectReason;
import app.futures.FutureUtils;
import handler.RequestHandler;
import app.runtime.ThrowableHelper;

import com.google.common.base.Preconditions;
import com.google.common.util.concurrent.FutureCallback;
import com.google.common.util.concurrent.SettableFuture;
import com.google.inject.Inject;
import com.hivemq.bootstrap.ClientConnection;
import com.hivemq.bootstrap.ClientState;
import com.hivemq.bootstrap.ioc.lazysingleton.LazySingleton;
import com.hivemq.extension.sdk.api.annotations.NotNull;
import com.hivemq.extension.sdk.api.annotations.Nullable;

import net.logstash.logback.argument.StructuredArguments;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import responses.ResponseCallback;
import session.request.ClientTakeoverRequest;

@LazySingleton
public class ClientTakeoverHandler implements RequestHandler<ClientTakeoverRequest> {

    private static final Logger LOG = LoggerFactory.getLogger(ClientTakeoverHandler.class);

    private final @NotNull ClientChannelRegistry clientConnectionRegistry;
    private final @NotNull ClientDisconnector disconnectHandler;

    @Inject
    public ClientTakeoverHandler(final @NotNull ClientChannelRegistry clientConnectionRegistry,
                                 final @NotNull ClientDisconnector disconnectHandler) {
        this.clientConnectionRegistry = clientConnectionRegistry;
        this.disconnectHandler = disconnectHandler;
    }

    @Override
    public void handle(final @NotNull ClientTakeoverRequest request,
                       final @NotNull ResponseCallback callback,
                       final @NotNull String sender) {
        Preconditions.checkNotNull(request, "Request must not be null");
        Preconditions.checkNotNull(callback, "Response must not be null");
        Preconditions.checkNotNull(sender, "Sender must not be null");
        if (LOG.isTraceEnabled()) {
            LOG.trace("Received client takeover request for client {}.",
                    StructuredArguments.value("clientId", request.getClientId()));
        }

        final String clientId = request.getClientId();
        final long ttl = request.getTtl();

        // A null connection means no client with this id is connected here, so there is nothing to
        // take over and the request gets an empty reply.
        final ClientConnection connection = clientConnectionRegistry.getConnection(clientId);

        //check if client is connected
        if (connection == null) {
            callback.reply();
            return;
        }

        // The future is taken before the state check, so the reply also waits on a disconnect that
        // was already running when this request arrived.
        final SettableFuture<Void> disconnectFuture = connection.getDisconnectFuture();

        // A disconnect is started only when none is running or done. A second takeover for a
        // client that is still disconnecting just waits on the same future instead of
        // disconnecting twice.
        if (connection.getClientState() != ClientState.DISCONNECTING && !connection.getClientState().disconnected()) {
            connection.proposeClientState(ClientState.DISCONNECTING);

            // Long.MAX_VALUE leaves the session expiry interval as it is. Any other ttl, for
            // example 60, is written to the connection before the disconnect is queued.
            if (ttl != Long.MAX_VALUE) {
                connection.setClientSessionExpiryInterval(ttl);
            }

            // The disconnect runs as a task on the channel's Netty event loop, not on the thread
            // that called handle.
            connection.getChannel().eventLoop().execute(() -> disconnectHandler.disconnect(connection.getChannel(),
                    "Disconnecting already connected client with id {} and ip {} because another client connects with that id",
                    "Another client connected with the same client id.",
                    DisconnectReason.SESSION_TAKEN_OVER,
                    "Another client connected with the same client id."));
        }

        //wait for the disconnect to complete
        FutureUtils.addCallback(disconnectFuture, new FutureCallback<>() {
            @Override
            public void onSuccess(final @Nullable Void result) {
                callback.reply();
            }

            @Override
            public void onFailure(final @NotNull Throwable t) {
                // A failed disconnect still gets a reply, so the requesting node is not left
                // waiting, and the error is only logged.
                callback.reply();
                ThrowableHelper.logError("Exception on client disconnect ", t);
            }
        });
    }
}
