/*
 * Builds this node's half of one client's details for the detail service. getSession finds the
 * client's bucket, reads the stored session holder, counts the client's queue on that bucket's
 * executor and adds subscriptions and session attributes into a ConnectionResult. getConnection
 * takes the channel and connection from the channel registry and fills a Config from the socket
 * addresses, the listener, the keep alive and, when the pipeline has an SslHandler, the TLS
 * session. Both return a negative result rather than null when this node has nothing for the
 * client.
 */
package clients;

import app.listener.ConnectedListener;
import attributestore.ItemBundle;
import attributestore.PrimaryKey;
import channel.ClientChannelRegistry;
import clientqueue.LocalLoadCounter;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;
import com.google.common.util.concurrent.Futures;
import com.hivemq.bootstrap.ClientConnection;
import com.hivemq.extension.sdk.api.annotations.NotNull;
import com.hivemq.extension.sdk.api.annotations.Nullable;
import config2.ConfigReader;
import config2.ConfigurationDefaults;
import io.netty.channel.Channel;
import io.netty.handler.ssl.SslHandler;
import matcher.BucketExecutor;
import matcher.ExecutorProvider;
import matcher.MessageHolder;
import persistence.ClientSessionPersistence;
import persistence.SubscriptionPersistence;
import persistence.TelmeLinPersistence;
import routing.ShardRouter;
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
    private final @NotNull LocalLoadCounter queues;
    private final @NotNull TelmeLinPersistence attributes;
    private final @NotNull BucketExecutor bucketExecutor;
    /**
     * Read once at construction, so later configuration changes do not affect this instance.
     */
    private final int bucketCount;

    @Inject
    LocalClientDetails(final @NotNull ClientSessionPersistence sessionPersistence,
                       final @NotNull SubscriptionPersistence subscriptionPersistence,
                       final @NotNull ClientChannelRegistry channelRegistry,
                       final @NotNull LocalLoadCounter queues,
                       final @NotNull TelmeLinPersistence attributes,
                       final @NotNull ExecutorProvider executorProvider,
                       final @NotNull ConfigReader configReader) {
        this.sessionPersistence = sessionPersistence;
        this.subscriptionPersistence = subscriptionPersistence;
        this.channelRegistry = channelRegistry;
        this.queues = queues;
        this.attributes = attributes;
        this.bucketExecutor = executorProvider.getBucketExecutor();
        this.bucketCount = configReader.getInt(ConfigurationDefaults.bucketCount);
    }

    /**
     * @return the client's stored session with the time of its last change (when it connected or
     * disconnected), its queue size and its session attributes, or a not permitted result when this
     * node stores none.
     */
    public @NotNull ConnectionResult getSession(final @NotNull String clientId) {
        // The same bucket index serves the session lookup and the queue counts below.
        final int bucket = ShardRouter.getBucketIndex(clientId, bucketCount);
        final MessageHolder<ClientSession> stored = sessionPersistence.getClientSessionHolder(clientId, bucket);
        // No stored session here yields ConnectionResult(false) without touching the queue or
        // attributes.
        if (stored == null) {
            return new ConnectionResult(false);
        }
        final ClientSession session = stored.getValue();
        // the queue counts are read on the bucket's single-writer lane, where the queue persistence allows it
        final int queued = Futures.getUnchecked(bucketExecutor.<Integer>executeForBucket(bucket,
                ignored -> queues.countPublishes(clientId, false, bucket) - queues.countRetained(clientId, false, bucket),
                "client-queue-size"));
        // The thread has already blocked on the bucket task: queued is publishes minus retained,
        // so 10 and 3 give 7, and a failing count surfaces as an unchecked exception from
        // getUnchecked.
        final ItemBundle sessionAttributes = attributes.getClientContext(new PrimaryKey(false, clientId));
        // Client data may be null; then there is no will and the username flag is false.
        final session.ClientInfo clientInfo = session.getClientData();
        // the will the session carries: its topic, QoS, retain flag and payload
        final connection.ConnectionData will = clientInfo != null ? clientInfo.getConnectionData() : null;
        // The holder's timestamp is the last change time; without a will, topic and payload are
        // null, QoS is 0 and retain is false.
        final ConnectionDetails details = new ConnectionDetails(session.isCleanStart(), clientId,
                session.getConnectedNode(), 0, stored.getTimestamp(), session.getSessionExpiryInterval(), queued,
                subscriptionPersistence.getSubscriptions(clientId), will != null ? will.getTopic() : null,
                will != null ? will.getQos().getQosNumber() : 0, will != null && will.isRetain(), will != null ? will.getPayload() : null,
                clientInfo != null && clientInfo.getUsername() != null);
        // Missing attributes become an empty set, so callers never see null there.
        return new ConnectionResult(true, details, null,
                sessionAttributes != null ? sessionAttributes.getItems() : ImmutableSet.of());
    }

    /**
     * @return the details of the client's connection to this node; not connected when the client has
     * no active channel here.
     */
    public @NotNull ClientDetailResult getConnection(final @NotNull String clientId) {
        final Channel channel = channelRegistry.getChannel(clientId);
        final ClientConnection connection = channelRegistry.getConnection(clientId);
        // Any of a missing channel, a missing connection or an inactive channel gives the not
        // connected result.
        if (channel == null || connection == null || !channel.isActive()) {
            return new ClientDetailResult(null, false);
        }
        // inet yields null for non-IP addresses, so the address and port fields below fall back to
        // null and 0.
        final InetSocketAddress remote = inet(channel.remoteAddress());
        final InetSocketAddress local = inet(channel.localAddress());
        final ConnectedListener listener = connection.getConnectedListener();
        // May be null, in which case the keep alive is reported as 0.
        final Integer keepAlive = connection.getKeepAliveTimeout();

        String tlsVersion = null;
        String cipherSuite = null;
        byte[] certificate = null;
        // TLS is detected only by an SslHandler in the pipeline; without one, version, cipher
        // suite and certificate stay null and the listener type is TCP.
        final SslHandler sslHandler = channel.pipeline().get(SslHandler.class);
        if (sslHandler != null) {
            final SSLSession sslSession = sslHandler.engine().getSession();
            tlsVersion = sslSession.getProtocol();
            cipherSuite = sslSession.getCipherSuite();
            try {
                // Throws SSLPeerUnverifiedException when the client presented no certificate;
                // index 0 is the client's own certificate, and either failure leaves it null.
                final Certificate[] peer = sslSession.getPeerCertificates();
                certificate = peer.length > 0 ? peer[0].getEncoded() : null;
            } catch (final SSLPeerUnverifiedException | CertificateEncodingException e) {
                certificate = null;
            }
        }

        // By Config's constructor order: connected, IP, username, no password, no MQTT version,
        // local port, keep alive, listener name, TLS or TCP, bind address, TLS version, cipher
        // suite and certificate; clean start, limits and proxy fields are false, 0, null or empty.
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
        // Anything that is not an InetSocketAddress, including null, gives null.
        return address instanceof InetSocketAddress ? (InetSocketAddress) address : null;
    }
}
