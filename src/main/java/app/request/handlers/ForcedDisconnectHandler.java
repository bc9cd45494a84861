/*
 * Forcibly disconnects a client connected to this node when another node asks for it, choosing log
 * and reason texts by where the request came from. The client's channel is looked up in the
 * registry, and an unknown client gets a false reply with nothing else done. For a known client,
 * the connection stored on the channel is updated first: last-will suppression and, optionally,
 * the session expiry interval. Then the disconnect is queued on the channel's event loop. The true
 * reply is bound to the channel's close future, so it is sent only once the channel has closed.
 */
package app.request.handlers;

import channel.ClientChannelRegistry;
import disconnect.ClientDisconnector;
import disconnect.DisconnectReason;
import handler.RequestHandler;
import app.runtime.ConnectionAttributes;
import app.runtime.ThrowableHelper;
import responses.ResponseCallback;
import responses.ResponseStatus;
import session.request.ForceClientDisconnectRequest;

import com.google.common.base.Preconditions;
import com.google.inject.Inject;
import com.hivemq.bootstrap.ClientConnection;
import com.hivemq.bootstrap.ioc.lazysingleton.LazySingleton;
import com.hivemq.extension.sdk.api.annotations.NotNull;

import io.netty.channel.Channel;
import io.netty.channel.ChannelFutureListener;

import net.logstash.logback.argument.StructuredArguments;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@LazySingleton
public class ForcedDisconnectHandler implements RequestHandler<ForceClientDisconnectRequest> {

    private static final Logger LOG = LoggerFactory.getLogger(ForcedDisconnectHandler.class);

    private final @NotNull ClientChannelRegistry clientConnectionRegistry;
    private final @NotNull ClientDisconnector disconnectHandler;

    @Inject
    public ForcedDisconnectHandler(final @NotNull ClientChannelRegistry clientConnectionRegistry,
                                   final @NotNull ClientDisconnector disconnectHandler) {
        this.clientConnectionRegistry = clientConnectionRegistry;
        this.disconnectHandler = disconnectHandler;
    }

    @Override
    public void handle(final @NotNull ForceClientDisconnectRequest request,
                       final @NotNull ResponseCallback callback,
                       final @NotNull String sender) {
        Preconditions.checkNotNull(request, "Request must not be null");
        Preconditions.checkNotNull(callback, "Response must not be null");
        Preconditions.checkNotNull(sender, "Sender must not be null");

        final String clientId = request.getClientId();
        // The request's force flag is what decides whether the client's last will is suppressed.
        final boolean preventLwt = request.isForce();
        Preconditions.checkNotNull(clientId, "ClientId must not be null");

        if (LOG.isTraceEnabled()) {
            LOG.trace("Received forced client disconnect request for client '{}' from node {}.",
                    StructuredArguments.value("clientId", clientId), sender);
        }

        //check if client is connected
        final Channel channel = clientConnectionRegistry.getChannel(clientId);

        if (channel == null) {
            callback.reply(false);
            if (LOG.isTraceEnabled()) {
                LOG.trace("Ignoring forced client disconnect request for client '{}', because client is not connected.",
                        StructuredArguments.value("clientId", clientId));
            }
            return;
        }
        // The ClientConnection is read from the channel's CONNECTION attribute and changed here,
        // before the disconnect task is queued, so that task sees the new values.
        final ClientConnection connection = channel.attr(ConnectionAttributes.CONNECTION).get();
        connection.setPreventLwt(preventLwt);

        // A timestamp of Long.MAX_VALUE leaves the session expiry interval unchanged. Any other
        // value is written as the new interval.
        if (request.getTimestamp() != Long.MAX_VALUE) {
            connection.setClientSessionExpiryInterval(request.getTimestamp());
        }

        final String logMessage;
        final String reasonString;
        // EXTENSION and REST_API get fixed texts. Every other reason falls to the default branch,
        // whose log text names the request's session id as the user.
        switch (request.getReason()) {
            case EXTENSION:
                logMessage =
                        "Disconnecting client with clientId '{}' and ip '{}' forcibly via extension system.";
                reasonString =
                        "Disconnected via extension system";
                break;
            case REST_API:
                logMessage =
                        "Disconnecting client with clientId '{}' and ip '{}' forcibly via HiveMQ REST-API ";
                reasonString =
                        "Disconnected via HiveMQ REST-API";

                break;
            default:
                // formatted fills only the %s slot with the session id. The two {} placeholders
                // pass through unchanged, as in the other branches.
                logMessage =
                        "Disconnecting client with clientId '{}' and ip '{}' forcibly by user '%s' via HiveMQ Control Center."
                                .formatted(request.getSessionId());
                reasonString =
                        "Disconnected via HiveMQ Control Center";
                break;
        }

        // A request without connection info falls back to ADMINISTRATIVE_ACTION as the disconnect
        // reason.
        final DisconnectReason disconnectReason =
                request.getConnectionInfo() == null ? DisconnectReason.ADMINISTRATIVE_ACTION : request.getConnectionInfo();

        channel.eventLoop()
                .execute(() -> {
                    // Exceptions from the disconnector are caught inside the event-loop task,
                    // since they cannot reach this method's caller from there. They are answered
                    // with FAILED and logged.
                    try {
                        disconnectHandler.disconnect(channel,
                                logMessage,
                                reasonString,
                                disconnectReason,
                                request.getNotes());
                    } catch (Throwable t) {
                        callback.reply(ResponseStatus.FAILED);
                        ThrowableHelper.logError("Exception while handling " + request.getRequestType() + ".", t);
                    }
                });

        //wait for the disconnect to complete
        channel.closeFuture().addListener((ChannelFutureListener) future -> callback.reply(true));
    }
}
