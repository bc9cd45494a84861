package clients;

import app.listener.ConnectedListener;
import channel.ClientChannelRegistry;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;
import com.hivemq.bootstrap.ClientConnection;
import com.hivemq.extension.sdk.api.annotations.NotNull;
import com.hivemq.extension.sdk.api.annotations.Nullable;
import io.netty.channel.Channel;
import io.netty.handler.ssl.SslHandler;
import persistence.ClientSessionPersistence;
import persistence.SubscriptionPersistence;
import session.ClientSession;

import javax.inject.Inject;
import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.SSLSession;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.security.cert.Certificate;
import java.security.cert.CertificateEncodingException;

/**
 * This node's part of a client's details: the session this node stores for the client and the
 * client's live connection to this node.
 */
public class LocalClientDetails {

    private final @NotNull ClientSessionPersistence sessionPersistence;
    private final @NotNull SubscriptionPersistence subscriptionPersistence;
    private final @NotNull ClientChannelRegistry channelRegistry;

    @Inject
    LocalClientDetails(final @NotNull ClientSessionPersistence sessionPersistence,
                       final @NotNull SubscriptionPersistence subscriptionPersistence,
                       final @NotNull ClientChannelRegistry channelRegistry) {
        this.sessionPersistence = sessionPersistence;
        this.subscriptionPersistence = subscriptionPersistence;
        this.channelRegistry = channelRegistry;
    }

    /**
     * @return the client's stored session, or a not permitted result when this node stores none.
     */
    public @NotNull ConnectionResult getSession(final @NotNull String clientId) {
        final ClientSession session = sessionPersistence.getClientSession(clientId);
        if (session == null) {
            return new ConnectionResult(false);
        }
        final session.ClientInfo clientInfo = session.getClientData();
        // the will the session carries: its topic, QoS, retain flag and payload
        final connection.ConnectionData will = clientInfo != null ? clientInfo.getConnectionData() : null;
        final ConnectionDetails details = new ConnectionDetails(session.isCleanStart(), clientId,
                session.getConnectedNode(), 0, 0, session.getSessionExpiryInterval(), 0,
                subscriptionPersistence.getSubscriptions(clientId), will != null ? will.getTopic() : null,
                will != null ? will.getQos().getQosNumber() : 0, will != null && will.isRetain(), will != null ? will.getPayload() : null,
                clientInfo != null && clientInfo.getUsername() != null);
        return new ConnectionResult(true, details, null, ImmutableSet.of());
    }

    /**
     * @return the details of the client's connection to this node; not connected when the client has
     * no active channel here.
     */
    public @NotNull ClientDetailResult getConnection(final @NotNull String clientId) {
        final Channel channel = channelRegistry.getChannel(clientId);
        final ClientConnection connection = channelRegistry.getConnection(clientId);
        if (channel == null || connection == null || !channel.isActive()) {
            return new ClientDetailResult(null, false);
        }
        final InetSocketAddress remote = inet(channel.remoteAddress());
        final InetSocketAddress local = inet(channel.localAddress());
        final ConnectedListener listener = connection.getConnectedListener();
        final Integer keepAlive = connection.getKeepAliveTimeout();

        String tlsVersion = null;
        String cipherSuite = null;
        byte[] certificate = null;
        final SslHandler sslHandler = channel.pipeline().get(SslHandler.class);
        if (sslHandler != null) {
            final SSLSession sslSession = sslHandler.engine().getSession();
            tlsVersion = sslSession.getProtocol();
            cipherSuite = sslSession.getCipherSuite();
            try {
                final Certificate[] peer = sslSession.getPeerCertificates();
                certificate = peer.length > 0 ? peer[0].getEncoded() : null;
            } catch (final SSLPeerUnverifiedException | CertificateEncodingException e) {
                certificate = null;
            }
        }

        final Config config = new Config(true,
                remote != null ? remote.getAddress().getHostAddress() : null,
                connection.getAuthUsername(), false, null, null,
                local != null ? local.getPort() : 0,
                keepAlive != null ? keepAlive : 0,
                listener != null ? listener.getName() : null,
                sslHandler != null ? "TLS" : "TCP", null,
                local != null ? local.getAddress().getHostAddress() : null,
                0, tlsVersion, 0, ImmutableList.of(), false, 0, 0, 0, 0, 0,
                cipherSuite, null, null, certificate, false);
        return new ClientDetailResult(config, true);
    }

    private static @Nullable InetSocketAddress inet(final @Nullable SocketAddress address) {
        return address instanceof InetSocketAddress ? (InetSocketAddress) address : null;
    }
}
