/*
 * Builds the pair of JDK SSLContexts used by TCP cluster transport when TLS is on. The server
 * context uses the node's keystore and the client-certificate truststore, and the client context
 * uses the optional client keystore and the server truststore. getSslContexts checks the view,
 * reads the TlsSettings once, asks SslFactory for each key and trust manager factory, and passes
 * them to Netty's SslContextBuilder with the JDK provider. The two contexts are bundled with the
 * client authentication mode, and configuration or SSL failures are turned into a fatal startup
 * error.
 */
package cluster5;

import com.google.inject.Inject;
import com.google.inject.Provider;
import com.hivemq.extension.sdk.api.annotations.NotNull;
import com.hivemq.extension.sdk.api.annotations.Nullable;

import io.netty.handler.ssl.JdkSslContext;
import io.netty.handler.ssl.SslContextBuilder;
import io.netty.handler.ssl.SslProvider;
import io.netty.handler.ssl.SupportedCipherSuiteFilter;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLException;
import javax.net.ssl.TrustManagerFactory;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import app.cluster4.ClusterContext;
import ssl.ClusterSslContexts;
import ssl.SslConfigurationException;
import ssl.SslFactory;
import ssl.TlsSettings;
import startup.FatalStartupException;
import tcp.TcpClusterView;
import transport.ClusterView;

public class ClusterSslContextProvider implements Provider {

    @NotNull
    private static final Logger logger = LoggerFactory.getLogger(ClusterSslContextProvider.class);

    @NotNull
    private final ClusterContext transportConfigProvider;

    @NotNull
    private final SslFactory sslFactories;

    @Inject
    ClusterSslContextProvider(final @NotNull ClusterContext transportConfigProvider,
                              final @NotNull SslFactory sslFactories) {
        this.transportConfigProvider = transportConfigProvider;
        this.sslFactories = sslFactories;
    }

    /**
     * Must be called only when the view is TCP with TLS enabled; otherwise IllegalStateException
     * is thrown before any store is read.
     */
    public ClusterSslContexts getSslContexts() {
        final ClusterView clusterViewSpecifics = transportConfigProvider.getView();
        if (!ClusterView.TransportType.TCP.equals(clusterViewSpecifics.getTransportType())) {
            throw new IllegalStateException("no ClusterSSLContext should be created when tls is not active in cluster transport");
        }

        final TcpClusterView tlsClusterView = (TcpClusterView) transportConfigProvider.getView();
        if (!tlsClusterView.isTlsEnabled()) {
            throw new IllegalStateException("no ClusterSSLContext should be created when tls is not active in cluster transport");
        }

        try {
            final TlsSettings exportStateTracker = tlsClusterView.getTls();

            // The server side presents the node keystore and checks peers against the
            // client-certificate truststore, which is null when client authentication is NONE and
            // no truststore path is set.
            final KeyManagerFactory serverKeyManagerFactory = createServerKeyManagerFactory(exportStateTracker);
            final TrustManagerFactory clientTrustManagerFactory = createClientTrustManagerFactory(exportStateTracker);
            final SSLContext serverContext = createServerSslContext(exportStateTracker, serverKeyManagerFactory, clientTrustManagerFactory);

            // The client side mirrors this with an optional client keystore to present and the
            // server truststore to check peers.
            final KeyManagerFactory clientKeyManagerFactory = createClientKeyManagerFactory(exportStateTracker);
            final TrustManagerFactory serverTrustManagerFactory = createServerTrustManagerFactory(exportStateTracker);
            final SSLContext clientContext = createClientSslContext(exportStateTracker, clientKeyManagerFactory, serverTrustManagerFactory);

            return new ClusterSslContexts(exportStateTracker.getClientAuthenticationMode(), serverContext, clientContext);
        } catch (final SSLException | SslConfigurationException e) {
            // The reason text is added only when the exception has a message; the stack trace goes
            // to debug level only, and FatalStartupException is thrown without the cause attached.
            logger.error("SSLContext could not be created. {}", e.getMessage() != null ? "Reason: " + e.getMessage() : "");
            logger.debug("Original exception was ", e);
            throw new FatalStartupException();
        }
    }

    @NotNull
    private KeyManagerFactory createServerKeyManagerFactory(@NotNull final TlsSettings exportStateTracker) {
        return sslFactories.createKeyManagerFactory(
                exportStateTracker.getKeystoreType(),
                exportStateTracker.getKeystorePath(),
                exportStateTracker.getKeystorePassword(),
                exportStateTracker.getPrivateKeyPassword());
    }

    /**
     * Returns null when the client keystore path is null, empty or whitespace only, so the client
     * context is then built without a key manager.
     */
    @Nullable
    private KeyManagerFactory createClientKeyManagerFactory(@NotNull final TlsSettings exportStateTracker) {
        if (StringUtils.isBlank(exportStateTracker.getClientKeystorePath())) {
            return null;
        } else {
            return sslFactories.createKeyManagerFactory(
                    exportStateTracker.getClientKeystoreType(),
                    exportStateTracker.getClientKeystorePath(),
                    exportStateTracker.getClientKeystorePassword(),
                    exportStateTracker.getClientPrivateKeyPassword());
        }
    }

    /**
     * Any mode other than NONE with a blank truststore path throws SslConfigurationException,
     * which getSslContexts turns into a fatal startup error. NONE with a blank path yields null.
     * Any non-blank path loads the truststore, even when the mode is NONE.
     */
    @Nullable
    private TrustManagerFactory createClientTrustManagerFactory(final TlsSettings exportStateTracker) {
        final String fileName = exportStateTracker.getClientCertificateTruststorePath();
        if (!TlsSettings.ClientAuthenticationMode.NONE.equals(exportStateTracker.getClientAuthenticationMode()) && StringUtils.isBlank(fileName)) {
            throw new SslConfigurationException("It is not possible to set ClientAuthentificationMode to REQUIRED or OPTIONAL in the SSL Cluster transport, without supplying a client-certificate-truststore");
        } else if (StringUtils.isBlank(fileName)) {
            return null;
        } else {
            return sslFactories.createTrustManagerFactory(
                    exportStateTracker.getClientCertificateTruststoreType(),
                    exportStateTracker.getClientCertificateTruststorePath(),
                    exportStateTracker.getClientCertificateTruststorePassword());
        }
    }

    /**
     * A blank truststore path yields null, which is handed unchanged to the client builder's
     * trustManager.
     */
    @Nullable
    private TrustManagerFactory createServerTrustManagerFactory(final TlsSettings exportStateTracker) {
        if (StringUtils.isBlank(exportStateTracker.getTruststorePath())) {
            return null;
        }

        return sslFactories.createTrustManagerFactory(
                exportStateTracker.getTruststoreType(),
                exportStateTracker.getTruststorePath(),
                exportStateTracker.getTruststorePassword());
    }

    private SSLContext createClientSslContext(final TlsSettings exportStateTracker, final KeyManagerFactory clientKeyManagerFactory, final TrustManagerFactory serverTrustManagerFactory) throws SSLException {
        final SslContextBuilder clientBuilder = SslContextBuilder.forClient()
                .sslProvider(SslProvider.JDK)
                .keyManager(clientKeyManagerFactory)
                .trustManager(serverTrustManagerFactory)
                .sessionCacheSize(0);
        // With an explicit cipher list, only suites the JDK supports are kept and the session
        // timeout is 0; with an empty list, null ciphers leave the choice to the builder's
        // defaults and the timeout is 3600 seconds.
        if (exportStateTracker.getCipherSuites().size() > 0) {
            clientBuilder.ciphers(exportStateTracker.getCipherSuites(), SupportedCipherSuiteFilter.INSTANCE)
                    .sessionTimeout(0);
        } else {
            clientBuilder.ciphers(null, SupportedCipherSuiteFilter.INSTANCE)
                    .sessionTimeout(3600);
        }
        // The cast holds because the builder was set to SslProvider.JDK; only the underlying javax
        // SSLContext is returned.
        return ((JdkSslContext) clientBuilder.build()).context();
    }

    private SSLContext createServerSslContext(final TlsSettings exportStateTracker, final KeyManagerFactory serverKeyManagerFactory, final TrustManagerFactory clientTrustManagerFactory) throws SSLException {
        // Built like the client context, with the same cipher and timeout rules, but keyed by the
        // node's own keystore and trusting the client-certificate truststore.
        final SslContextBuilder serverBuilder = SslContextBuilder.forServer(serverKeyManagerFactory)
                .sslProvider(SslProvider.JDK)
                .trustManager(clientTrustManagerFactory)
                .sessionCacheSize(0);
        if (exportStateTracker.getCipherSuites().size() > 0) {
            serverBuilder.ciphers(exportStateTracker.getCipherSuites(), SupportedCipherSuiteFilter.INSTANCE)
                    .sessionTimeout(0);
        } else {
            serverBuilder.ciphers(null, SupportedCipherSuiteFilter.INSTANCE)
                    .sessionTimeout(3600);
        }
        return ((JdkSslContext) serverBuilder.build()).context();
    }

    @Override
    public Object get() {
        return getSslContexts();
    }
}
