/*
 * Extends the cluster view with optional TLS settings while fixing the transport type to TCP; a
 * null setting means plain TCP, and isTlsEnabled only tests for null.
 */
package tcp;

import com.hivemq.extension.sdk.api.annotations.NotNull;
import com.hivemq.extension.sdk.api.annotations.Nullable;

import ssl.TlsSettings;
import transport.ClusterView;

/**
 * The TCP transport; TLS is on when a TLS setting is given.
 */
public class TcpClusterView extends ClusterView {

    private final @Nullable TlsSettings tls;

    public TcpClusterView(final @NotNull String bindAddress,
                          final int bindPort,
                          final @Nullable String externalAddress,
                          final int externalPort,
                          final @Nullable TlsSettings tls) {
        // Callers choose only the addresses and ports; the transport type is always TCP.
        super(TransportType.TCP, bindAddress, bindPort, externalAddress, externalPort);
        this.tls = tls;
    }

    public boolean isTlsEnabled() {
        return tls != null;
    }

    public @Nullable TlsSettings getTls() {
        return tls;
    }
}
