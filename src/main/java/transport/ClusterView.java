/*
 * Holds the transport kind and this node's bind and external address and port, all set once in the
 * constructor and never changed. The bind address is required, while the external address may be
 * null. Subclasses such as TcpClusterView add transport-specific settings on top.
 */
package transport;

import com.hivemq.extension.sdk.api.annotations.NotNull;
import com.hivemq.extension.sdk.api.annotations.Nullable;

/**
 * The transport the cluster's nodes talk over: its kind and this node's addresses.
 */
public class ClusterView {

    public enum TransportType {
        TCP,
        UDP
    }

    private final @NotNull TransportType transportType;
    private final @NotNull String bindAddress;
    private final int bindPort;
    /**
     * Nullable, unlike the bind address; the external port is a plain int with no unset marker, so
     * it carries a value even when no external address is given.
     */
    private final @Nullable String externalAddress;
    private final int externalPort;

    public ClusterView(final @NotNull TransportType transportType,
                       final @NotNull String bindAddress,
                       final int bindPort,
                       final @Nullable String externalAddress,
                       final int externalPort) {
        this.transportType = transportType;
        this.bindAddress = bindAddress;
        this.bindPort = bindPort;
        this.externalAddress = externalAddress;
        this.externalPort = externalPort;
    }

    public @NotNull TransportType getTransportType() {
        return transportType;
    }

    /**
     * Returns the same field as getTransportType, under another name.
     */
    public @NotNull TransportType getType() {
        return transportType;
    }

    public @NotNull String getBindAddress() {
        return bindAddress;
    }

    public int getBindPort() {
        return bindPort;
    }

    public @Nullable String getExternalAddress() {
        return externalAddress;
    }

    public int getExternalPort() {
        return externalPort;
    }
}
