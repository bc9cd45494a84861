package ssl;

import cluster5.ClusterSslContextProvider;

import com.google.inject.Inject;
import com.hivemq.extension.sdk.api.annotations.NotNull;

import org.jgroups.util.DefaultSocketFactory;

import javax.net.ssl.SSLServerSocket;

/**
 * The JGroups socket factory of a TCP cluster transport with TLS: sockets this node opens use the
 * client context, server sockets use the server context and ask connecting nodes for a certificate as
 * the client authentication mode says.
 */
public class TlsSocketFactory extends DefaultSocketFactory {

    @Inject
    public TlsSocketFactory(final @NotNull ClusterSslContextProvider sslContextProvider) {
        this(sslContextProvider.getSslContexts());
    }

    public TlsSocketFactory(final @NotNull ClusterSslContexts contexts) {
        super(contexts.getClientContext().getSocketFactory(), contexts.getServerContext().getServerSocketFactory());
        setServerSocketConfigurator(serverSocket -> {
            final SSLServerSocket sslServerSocket = (SSLServerSocket) serverSocket;
            switch (contexts.getClientAuthenticationMode()) {
                case REQUIRED:
                    sslServerSocket.setNeedClientAuth(true);
                    break;
                case OPTIONAL:
                    sslServerSocket.setWantClientAuth(true);
                    break;
                default:
                    sslServerSocket.setNeedClientAuth(false);
            }
        });
    }
}
