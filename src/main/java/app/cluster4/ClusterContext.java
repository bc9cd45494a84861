/*
 * Reads the cluster settings once, in the constructor, into a transport view, a discovery setting
 * and a replica count. It builds the message serializer from that count with the fixed query limit
 * and bucket count. Missing or blank values fall back to defaults through value(), and a setting
 * that does not parse makes the constructor throw. of() hands out one context per ConfigReader,
 * and started is the only state that changes afterwards.
 */
package app.cluster4;

import clusterconfig.ExtensionDiscoveryConfig;

import com.google.common.collect.ImmutableList;
import com.hivemq.extension.sdk.api.annotations.NotNull;
import com.hivemq.extension.sdk.api.annotations.Nullable;

import config2.ConfigReader;
import config2.ConfigurationDefaults;

import tcp.TcpClusterView;
import transport.ClusterView;

import java.util.Map;
import java.util.WeakHashMap;

/**
 * The cluster's settings as this node reads them, the serializer of its messages and whether the
 * node has started. Settings (all optional):
 * <ul>
 * <li>cluster.enabled (true)</li>
 * <li>cluster.transport.type: TCP or UDP (TCP)</li>
 * <li>cluster.transport.bind-address (127.0.0.1), cluster.transport.bind-port (7800)</li>
 * <li>cluster.transport.external-address, cluster.transport.external-port</li>
 * <li>cluster.discovery.type: STATIC, MULTICAST or EXTENSION (STATIC)</li>
 * <li>cluster.discovery.static.nodes: host:port[,host:port...] (this node's own address)</li>
 * <li>cluster.replication.replica-count (see {@link ConfigurationDefaults})</li>
 * </ul>
 */
public class ClusterContext {

    public static final @NotNull String ENABLED = "cluster.enabled";
    public static final @NotNull String TRANSPORT_TYPE = "cluster.transport.type";
    public static final @NotNull String BIND_ADDRESS = "cluster.transport.bind-address";
    public static final @NotNull String BIND_PORT = "cluster.transport.bind-port";
    public static final @NotNull String EXTERNAL_ADDRESS = "cluster.transport.external-address";
    public static final @NotNull String EXTERNAL_PORT = "cluster.transport.external-port";
    public static final @NotNull String DISCOVERY_TYPE = "cluster.discovery.type";
    public static final @NotNull String STATIC_NODES = "cluster.discovery.static.nodes";

    public static final int DEFAULT_PORT = 7800;
    public static final int QUERY_LIMIT = 1000;
    public static final int BUCKET_COUNT = 64;

    /**
     * Weak keys let a context be dropped once its ConfigReader is unreachable, and lookups use the
     * reader's equals and hashCode. The map is only reached through of(), which locks it, since
     * WeakHashMap is not thread-safe.
     */
    private static final @NotNull Map<ConfigReader, ClusterContext> CONTEXTS = new WeakHashMap<>();

    public enum DiscoveryType {
        STATIC,
        MULTICAST,
        EXTENSION
    }

    public static class DiscoveryConfig {
        private final @NotNull DiscoveryType type;

        public DiscoveryConfig(final @NotNull DiscoveryType type) {
            this.type = type;
        }

        public @NotNull DiscoveryType getType() {
            return type;
        }
    }

    public static class StaticDiscoveryConfig extends DiscoveryConfig {
        private final @NotNull ImmutableList<String> nodes;

        public StaticDiscoveryConfig(final @NotNull ImmutableList<String> nodes) {
            super(DiscoveryType.STATIC);
            this.nodes = nodes;
        }

        /**
         * The members to look for, each as host:port.
         */
        public @NotNull ImmutableList<String> getNodes() {
            return nodes;
        }
    }

    public static class ClusterConfiguration {
        private final int replicaCount;

        ClusterConfiguration(final int replicaCount) {
            this.replicaCount = replicaCount;
        }

        public int getReplicaCount() {
            return replicaCount;
        }
    }

    private final boolean enabled;
    private final @NotNull ClusterView view;
    private final @NotNull DiscoveryConfig discovery;
    private final @NotNull ClusterConfiguration configuration;
    private final @NotNull ClusterSerializer serializer;
    /**
     * Volatile so that a start flagged on one thread is seen by readers on others.
     */
    private volatile boolean started;

    public ClusterContext(final @NotNull ConfigReader reader) {
        // Only the text false, in any case, disables clustering; a missing or blank value, or any
        // other text such as no, leaves it on.
        this.enabled = !"false".equalsIgnoreCase(value(reader, ENABLED, "true"));
        // Upper-cased before valueOf, so tcp works too; a name outside the enum throws
        // IllegalArgumentException.
        final ClusterView.TransportType transportType = ClusterView.TransportType.valueOf(value(reader, TRANSPORT_TYPE, "TCP").toUpperCase());
        final String bindAddress = value(reader, BIND_ADDRESS, "127.0.0.1");
        final int bindPort = Integer.parseInt(value(reader, BIND_PORT, String.valueOf(DEFAULT_PORT)));
        // Read as is, without the blank fallback or trimming of value(), so it can be null.
        final String externalAddress = reader.getString(EXTERNAL_ADDRESS);
        final int externalPort = Integer.parseInt(value(reader, EXTERNAL_PORT, "0"));
        // TCP gets the TcpClusterView subtype; any other transport type gets a plain ClusterView.
        this.view = transportType == ClusterView.TransportType.TCP
                ? new TcpClusterView(bindAddress, bindPort, externalAddress, externalPort, null)
                : new ClusterView(transportType, bindAddress, bindPort, externalAddress, externalPort);
        // The default follows the transport, MULTICAST for UDP and STATIC otherwise, while an
        // explicit value wins either way.
        final DiscoveryType discoveryType = DiscoveryType.valueOf(value(reader, DISCOVERY_TYPE,
                transportType == ClusterView.TransportType.UDP ? "MULTICAST" : "STATIC").toUpperCase());
        if (discoveryType == DiscoveryType.EXTENSION) {
            this.discovery = new ExtensionDiscoveryConfig();
        } else if (discoveryType == DiscoveryType.STATIC) {
            final ImmutableList.Builder<String> nodes = ImmutableList.builder();
            for (final String node : value(reader, STATIC_NODES, bindAddress + ":" + bindPort).split(",")) {
                if (!node.isBlank()) {
                    nodes.add(node.trim());
                }
            }
            this.discovery = new StaticDiscoveryConfig(nodes.build());
        } else {
            this.discovery = new DiscoveryConfig(discoveryType);
        }
        final String replicas = reader.getString(ConfigurationDefaults.clusterReplicationReplicaCount);
        // Read directly rather than through value(); a missing setting means one replica, and a
        // present one is trimmed before parsing.
        final int replicaCount = replicas == null ? 1 : Integer.parseInt(replicas.trim());
        this.configuration = new ClusterConfiguration(replicaCount);
        // The serializer gets the replica count just read plus the fixed QUERY_LIMIT of 1000 and
        // BUCKET_COUNT of 64.
        this.serializer = new ClusterSerializer(QUERY_LIMIT, replicaCount, BUCKET_COUNT);
    }

    /**
     * The one context of the given settings, so that every holder of the settings shares it.
     */
    public static @NotNull ClusterContext of(final @NotNull ConfigReader reader) {
        synchronized (CONTEXTS) {
            // computeIfAbsent runs the constructor under the lock, so concurrent callers with
            // equal readers get the same instance, and a constructor that throws stores nothing.
            return CONTEXTS.computeIfAbsent(reader, ClusterContext::new);
        }
    }

    private static @NotNull String value(final @NotNull ConfigReader reader, final @NotNull String key, final @NotNull String fallback) {
        final String value = reader.getString(key);
        // Blank counts as missing and a present value is trimmed, so " 7900 " parses as 7900.
        return value == null || value.isBlank() ? fallback : value.trim();
    }

    public boolean isEnabled() {
        return enabled;
    }

    public boolean isStarted() {
        return started;
    }

    public void setStarted(final boolean started) {
        this.started = started;
    }

    public @NotNull ClusterSerializer getSerializer() {
        return serializer;
    }

    public @NotNull ClusterView getView() {
        return view;
    }

    /**
     * getView, getTransport and getTransportConfig return the same view, as getDiscovery and
     * getDiscoveryConfig return the same discovery setting.
     */
    public @NotNull ClusterView getTransport() {
        return view;
    }

    public @NotNull ClusterView getTransportConfig() {
        return view;
    }

    public @NotNull DiscoveryConfig getDiscovery() {
        return discovery;
    }

    public @NotNull DiscoveryConfig getDiscoveryConfig() {
        return discovery;
    }

    public @NotNull ClusterConfiguration getClusterConfiguration() {
        return configuration;
    }

    public @Nullable String getExternalAddress() {
        return view.getExternalAddress();
    }
}
