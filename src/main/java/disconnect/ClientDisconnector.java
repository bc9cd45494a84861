/*
 * Ends a client's connection from the server side and records how it ended. The client id comes
 * from the channel's connection attribute, and the state moves to DISCONNECTING before the close
 * starts. A close listener then sets the final disconnected state and completes the disconnect
 * future. Finally the channel is closed, either directly or after a DISCONNECT packet is written.
 */
package disconnect;

import app.mqtt.base.UserProperties2;
import app.runtime.ConnectionAttributes;

import com.hivemq.bootstrap.ClientConnection;
import com.hivemq.bootstrap.ClientState;
import com.hivemq.extension.sdk.api.annotations.NotNull;
import com.hivemq.extension.sdk.api.annotations.Nullable;

import io.netty.channel.Channel;
import io.netty.channel.ChannelFutureListener;

import java.net.InetSocketAddress;
import java.net.SocketAddress;

import javax.inject.Inject;
import javax.inject.Singleton;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Disconnects a client from the server side: logs why (the log message gets the client id and ip),
 * sends a DISCONNECT with the reason code and string when a reason is given, and closes the
 * channel. The connection's disconnect future completes once the channel is closed.
 */
@Singleton
public class ClientDisconnector {

    private static final @NotNull Logger log = LoggerFactory.getLogger(ClientDisconnector.class);

    @Inject
    public ClientDisconnector() {
    }

    public void disconnect(final @NotNull Channel channel,
                           final @Nullable String logMessage,
                           final @Nullable String eventLogMessage,
                           final @Nullable DisconnectReason reason,
                           final @Nullable String reasonString) {
        final ClientConnection connection = channel.attr(ConnectionAttributes.CLIENT_CONNECTION).get();
        // Falls back to "UNKNOWN" when the channel has no connection attribute or the connection
        // has no client id yet.
        final String clientId = connection != null && connection.getClientId() != null ? connection.getClientId() : "UNKNOWN";
        if (logMessage != null) {
            // The caller's text is the format string, so its first placeholder gets the client id
            // and its second the ip.
            log.debug(logMessage, clientId, ip(channel));
        }
        if (eventLogMessage != null) {
            log.debug("Client {} disconnected by the server: {}", clientId, eventLogMessage);
        }
        if (connection != null) {
            connection.proposeClientState(ClientState.DISCONNECTING);
            // Netty notifies a listener that is added after the channel has already closed right
            // away, so the state update and the future completion happen in either case.
            channel.closeFuture().addListener(future -> {
                // A disconnected state that is already set is kept; only a still-live state is
                // overwritten.
                if (!connection.getClientState().disconnected()) {
                    // Only SESSION_TAKEN_OVER gives DISCONNECTED_TAKEN_OVER; every other reason,
                    // including null, gives DISCONNECTED_BY_SERVER.
                    connection.setClientState(reason == DisconnectReason.SESSION_TAKEN_OVER
                            ? ClientState.DISCONNECTED_TAKEN_OVER : ClientState.DISCONNECTED_BY_SERVER);
                }
                // Completed whether or not the state was changed above.
                connection.getDisconnectFuture().set(null);
            });
        }
        // A DISCONNECT is written only when there is a reason and the channel is still active;
        // CLOSE then closes the channel once the write finishes, whether it succeeded or not.
        if (reason != null && channel.isActive()) {
            // Maps the reason by constant name, e.g. KEEP_ALIVE_TIMEOUT to KEEP_ALIVE_TIMEOUT,
            // with no user properties, no server reference and no session expiry.
            channel.writeAndFlush(new DisconnectMessage(DisconnectMessage.ReasonCode.valueOf(reason.name()), reasonString,
                    UserProperties2.EMPTY, null, DisconnectMessage.SESSION_EXPIRY_NOT_SET))
                    .addListener(ChannelFutureListener.CLOSE);
        } else {
            channel.close();
        }
    }

    /**
     * Gives the numeric host address of an InetSocketAddress. For any other address type, for a
     * null address, or for an unresolved address (which has no InetAddress), it gives "UNKNOWN".
     */
    private static @NotNull String ip(final @NotNull Channel channel) {
        final SocketAddress address = channel.remoteAddress();
        if (address instanceof InetSocketAddress && ((InetSocketAddress) address).getAddress() != null) {
            return ((InetSocketAddress) address).getAddress().getHostAddress();
        }
        return "UNKNOWN";
    }
}
