package ssl;

import com.hivemq.extension.sdk.api.annotations.NotNull;

import javax.net.ssl.SSLContext;

/**
 * The SSL contexts of the cluster transport: the server side for connections other nodes open to this
 * one, the client side for connections this node opens, and the client authentication mode the server
 * side demands (an SSLContext does not carry it).
 */
public class ClusterSslContexts {

    private final @NotNull TlsSettings.ClientAuthenticationMode clientAuthenticationMode;
    private final @NotNull SSLContext serverContext;
    private final @NotNull SSLContext clientContext;

    public ClusterSslContexts(final @NotNull TlsSettings.ClientAuthenticationMode clientAuthenticationMode,
                              final @NotNull SSLContext serverContext,
                              final @NotNull SSLContext clientContext) {
        this.clientAuthenticationMode = clientAuthenticationMode;
        this.serverContext = serverContext;
        this.clientContext = clientContext;
    }

    public @NotNull TlsSettings.ClientAuthenticationMode getClientAuthenticationMode() {
        return clientAuthenticationMode;
    }

    public @NotNull SSLContext getServerContext() {
        return serverContext;
    }

    public @NotNull SSLContext getClientContext() {
        return clientContext;
    }
}
