package app.runtime;

import client.ClientConnection2;
import com.google.common.base.Optional;
import com.hivemq.bootstrap.ClientConnection;
import com.hivemq.extension.sdk.api.annotations.NotNull;
import io.netty.channel.Channel;

import java.net.InetSocketAddress;
import java.net.SocketAddress;

/**
 * What a client's channel tells about its connection: the remote address, whether it is closed,
 * and the client's connection details.
 */
public final class ChannelAddresses {

    private ChannelAddresses() {
    }

    /**
     * @return the remote IP address of the channel, absent when the channel has no IP address
     */
    public static @NotNull Optional<String> getAddress(final @NotNull Channel channel) {
        final SocketAddress address = channel.remoteAddress();
        if (address instanceof InetSocketAddress && ((InetSocketAddress) address).getAddress() != null) {
            return Optional.of(((InetSocketAddress) address).getAddress().getHostAddress());
        }
        return Optional.absent();
    }

    public static boolean isClosed(final @NotNull Channel channel) {
        return !channel.isActive();
    }

    /**
     * The details of the client connected on the channel; before the client's CONNECT was
     * accepted, its id is empty.
     */
    public static @NotNull ClientConnection2 clientConnection(final @NotNull Channel channel) {
        final ClientConnection connection = channel.attr(ConnectionAttributes.CLIENT_CONNECTION).get();
        final String clientId = connection == null || connection.getClientId() == null ? "" : connection.getClientId();
        return new ClientConnection2(clientId,
                channel.isActive(),
                null,
                getAddress(channel).orNull(),
                connection == null ? null : connection.getAuthUsername(),
                false,
                connection == null ? null : connection.getClientSessionExpiryInterval(),
                connection == null ? null : connection.getKeepAliveTimeout(),
                null,
                null);
    }
}
