/*
 * Chooses the JGroups socket factory for cluster transport. It returns the injected TLS socket
 * factory when the cluster view uses TCP with TLS switched on, and a new DefaultSocketFactory in
 * every other case, including when no view is set. The instance is created lazily once and is
 * reached through the raw Provider get method.
 */
package cluster5;

import com.google.inject.Inject;
import com.hivemq.bootstrap.ioc.lazysingleton.LazySingleton;
import com.hivemq.extension.sdk.api.annotations.NotNull;

import javax.inject.Provider;

import org.jgroups.util.DefaultSocketFactory;
import org.jgroups.util.SocketFactory;

import app.cluster4.ClusterContext;
import ssl.TlsSocketFactory;
import tcp.TcpClusterView;
import transport.ClusterView;

@LazySingleton
public class ClusterSocketFactoryProvider implements Provider {

    @NotNull
    private final ClusterContext transportConfigProvider;

    @NotNull
    private final Provider<TlsSocketFactory> tcpSocketFactoryProvider;

    @Inject
    ClusterSocketFactoryProvider(@NotNull final ClusterContext transportConfigProvider,
                                        @NotNull final Provider<TlsSocketFactory> tcpSocketFactoryProvider) {
        this.transportConfigProvider = transportConfigProvider;
        this.tcpSocketFactoryProvider = tcpSocketFactoryProvider;
    }

    @NotNull
    public SocketFactory getSocketFactory() {
        final ClusterView clusterViewSpecifics = transportConfigProvider.getView();
        if (clusterViewSpecifics == null) {
            return new DefaultSocketFactory();
        }
        // The cast to TcpClusterView runs only after the TCP check succeeds, because && stops at
        // the first false operand.
        if (ClusterView.TransportType.TCP.equals(clusterViewSpecifics.getTransportType()) && ((TcpClusterView) clusterViewSpecifics).isTlsEnabled()) {
            return tcpSocketFactoryProvider.get();
        } else {
            return new DefaultSocketFactory();
        }
    }

    @Override
    @NotNull
    public Object get() {
        return this.getSocketFactory();
    }
}
