/*
 * Assembles a JGroups protocol list for TCP, with hosts from static discovery, or for UDP, with
 * multicast discovery, reading each tunable through intSetting with a built-in fallback. It then
 * wraps the list in a channel and a message dispatcher, connects, and registers transport metrics.
 * start and stop are synchronized and treat a non-null channel as the mark of a running node, so a
 * repeated call does nothing. Each view JGroups delivers is stored in lastView and handed, with
 * the view before it, to one daemon thread. That thread runs MergeTask and, for merge views, state
 * synchronization, in arrival order. stop closes the channel and shuts that thread down, and the
 * next start builds a new thread.
 */
package cluster5;

import app.cluster4.ClusterContext;
import app.metrics2.MetricNames;

import cluster4.ClusterManager;
import cluster4.ClusterManager2;
import cluster4.ClusterNodeState;
import cluster4.StateSynchronizer;

import com.google.common.util.concurrent.ThreadFactoryBuilder;
import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.hivemq.extension.sdk.api.annotations.NotNull;
import com.hivemq.extension.sdk.api.annotations.Nullable;

import config2.ConfigReader;
import config2.ConfigurationDefaults;

import org.jgroups.Address;
import org.jgroups.JChannel;
import cluster.metrics.ClusterTransportMetrics;
import cluster.metrics.UfcMetricsRegistrar;
import cluster.metrics.Unicast3MetricsRegistrar;
import com.codahale.metrics.MetricRegistry;
import org.jgroups.MembershipListener;
import org.jgroups.MergeView;
import org.jgroups.View;
import org.jgroups.blocks.MessageDispatcher;
import org.jgroups.protocols.FD_ALL;
import org.jgroups.protocols.FD_SOCK;
import org.jgroups.protocols.FRAG2;
import org.jgroups.protocols.MERGE3;
import org.jgroups.protocols.MFC;
import org.jgroups.protocols.PING;
import org.jgroups.protocols.TCP;
import org.jgroups.protocols.TCPPING;
import org.jgroups.protocols.UDP;
import org.jgroups.protocols.UFC;
import org.jgroups.protocols.UNICAST3;
import org.jgroups.protocols.VERIFY_SUSPECT;
import org.jgroups.protocols.pbcast.GMS;
import org.jgroups.protocols.pbcast.NAKACK2;
import org.jgroups.protocols.pbcast.STABLE;
import org.jgroups.stack.Protocol;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import transport.ClusterView;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

/**
 * This node's membership in the cluster: builds the JGroups channel from the cluster settings
 * (see {@link ClusterContext}; the TCP and UDP stacks take their tuning from the cluster.tcp.* and
 * cluster.udp.* settings), connects it, and brings the node to RUNNING: at once when it is the
 * coordinator of its view, else through the coordinator. View changes reach the cluster state
 * through {@link MergeTask}.
 */
@Singleton
public class ClusterNode {

    private static final @NotNull Logger log = LoggerFactory.getLogger(ClusterNode.class);

    private final @NotNull ClusterContext clusterContext;
    private final @NotNull ConfigReader config;
    private final @NotNull JGroupsClusterMessenger messenger;
    private final @NotNull ClusterMessageHandler messageHandler;
    private final @NotNull ClusterIdAddressGenerator addressGenerator;
    private final @NotNull ClusterManager2 clusterStateService;
    private final @NotNull ClusterManager clusterManager;
    /**
     * One thread, so MergeTask runs for each view in the order the views arrived and never blocks
     * the JGroups thread that delivers them; volatile because start replaces it after stop has
     * shut it down.
     */
    private volatile @NotNull ExecutorService viewExecutor;

    /**
     * Set just before connect and cleared again if connect fails or on stop; start and stop use it
     * to tell whether the node is running.
     */
    private volatile @Nullable JChannel channel;
    /**
     * When null, start registers no transport, UNICAST3, UFC or member-count metrics.
     */
    @Inject
    private @Nullable MetricRegistry metricRegistry;
    /**
     * When null, a merge view only runs MergeTask and no state synchronization.
     */
    @Inject
    private @Nullable StateSynchronizer stateSynchronizer;
    /**
     * The previous view, kept so each MergeTask gets the old and new membership as a pair; null
     * until the first view arrives.
     */
    private volatile @Nullable View lastView;

    @Inject
    public ClusterNode(final @NotNull ClusterContext clusterContext,
                       final @NotNull ConfigReader config,
                       final @NotNull JGroupsClusterMessenger messenger,
                       final @NotNull ClusterMessageHandler messageHandler,
                       final @NotNull ClusterIdAddressGenerator addressGenerator,
                       final @NotNull ClusterManager2 clusterStateService,
                       final @NotNull ClusterManager clusterManager) {
        this.clusterContext = clusterContext;
        this.config = config;
        this.messenger = messenger;
        this.messageHandler = messageHandler;
        this.addressGenerator = addressGenerator;
        this.clusterStateService = clusterStateService;
        this.clusterManager = clusterManager;
        this.viewExecutor = Executors.newSingleThreadExecutor(new ThreadFactoryBuilder().setDaemon(true).setNameFormat("cluster-view-%d").build());
    }

    /**
     * A missing or blank setting gives the fallback, and any other value is trimmed and parsed, so
     * " 4000 " gives 4000; a non-numeric value throws NumberFormatException out of start.
     */
    private int intSetting(final @NotNull String key, final int fallback) {
        final String value = config.getString(key);
        return value == null || value.isBlank() ? fallback : Integer.parseInt(value.trim());
    }

    private @NotNull List<Protocol> tcpStack(final @NotNull ClusterView view, final @NotNull InetAddress bindAddress) throws Exception {
        final List<InetSocketAddress> hosts = new ArrayList<>();
        // Only static discovery supplies initial hosts; with any other discovery TCPPING gets an
        // empty host list.
        if (clusterContext.getDiscovery() instanceof ClusterContext.StaticDiscoveryConfig) {
            for (final String node : ((ClusterContext.StaticDiscoveryConfig) clusterContext.getDiscovery()).getNodes()) {
                final int colon = node.lastIndexOf(':');
                hosts.add(colon < 0
                        ? new InetSocketAddress(node, ClusterContext.DEFAULT_PORT)
                        : new InetSocketAddress(node.substring(0, colon), Integer.parseInt(node.substring(colon + 1))));
            }
        }
        // A port range of 0 binds exactly the configured port instead of trying the ports above it
        // when it is taken.
        final TCP tcp = new TCP().setBindAddress(bindAddress).setBindPort(view.getBindPort()).setPortRange(0);
        tcp.setValue("recv_buf_size", intSetting(ConfigurationDefaults.clusterTcpRecvBufSize, 500000));
        tcp.setValue("send_buf_size", intSetting(ConfigurationDefaults.clusterTcpSendBufSize, 500000));
        tcp.setValue("max_bundle_size", intSetting(ConfigurationDefaults.clusterTcpMaxBundleSize, 64000));
        tcp.setValue("sock_conn_timeout", intSetting(ConfigurationDefaults.clusterTcpSockConnTimeout, 300));
        // The list is the stack from the bottom up: the transport first, then discovery, failure
        // detection, reliable delivery, membership, flow control and fragmentation.
        final List<Protocol> stack = new ArrayList<>();
        stack.add(tcp);
        // With port range 0 each initial host is probed only on the port given for it.
        stack.add(new TCPPING().initialHosts(hosts).setPortRange(0));
        stack.add(new MERGE3().setMinInterval(intSetting(ConfigurationDefaults.clusterTcpMerge3MinInterval, 10000))
                .setMaxInterval(intSetting(ConfigurationDefaults.clusterTcpMerge3MaxInterval, 30000)));
        stack.add(new FD_ALL());
        // The cast is needed because the timeout property is a long while intSetting yields an
        // int.
        stack.add(new VERIFY_SUSPECT().setValue("timeout", (long) intSetting(ConfigurationDefaults.clusterTcpVerifySuspectTimeout, 1500)));
        // TCP has no IP multicast, so lost broadcast messages are retransmitted over unicast.
        stack.add(new NAKACK2().setValue("use_mcast_xmit", false));
        // A node started again comes back with its old address (ClusterIdAddressGenerator), so the
        // connections of a member that left go at once rather than after JGroups' 4 minutes: else the
        // new process's messages, numbered from 1 again, are dropped as the old connection's.
        stack.add(new UNICAST3().setValue("conn_close_timeout", 1L));
        stack.add(new STABLE());
        // Join timeout in milliseconds; the TCP and UDP stacks each read their own setting.
        stack.add(gms(intSetting(ConfigurationDefaults.clusterTcpGmsJoinTimeout, 2000)));
        stack.add(new MFC());
        // With the defaults, 60000-byte fragments stay below the transport's 64000-byte
        // max_bundle_size.
        stack.add(new FRAG2().setValue("frag_size", intSetting(ConfigurationDefaults.clusterTcpFrag2FragSize, 60000)));
        return stack;
    }

    /**
     * Unlike the TCP stack, discovery here is multicast PING, FD_SOCK adds socket-based failure
     * detection, UFC adds unicast flow control, and NAKACK2 keeps its default retransmission.
     */
    private @NotNull List<Protocol> udpStack(final @NotNull ClusterView view, final @NotNull InetAddress bindAddress) throws Exception {
        final UDP udp = new UDP().setBindAddress(bindAddress).setBindPort(view.getBindPort()).setPortRange(0);
        // Multicast time-to-live, the number of router hops discovery and broadcast packets may
        // cross.
        udp.setValue("ip_ttl", intSetting(ConfigurationDefaults.clusterUdpIpTtl, 8));
        final List<Protocol> stack = new ArrayList<>();
        stack.add(udp);
        stack.add(new PING());
        stack.add(new MERGE3().setMinInterval(intSetting(ConfigurationDefaults.clusterUdpMerge3MinInterval, 10000))
                .setMaxInterval(intSetting(ConfigurationDefaults.clusterUdpMerge3MaxInterval, 30000)));
        stack.add(new FD_SOCK());
        stack.add(new FD_ALL());
        stack.add(new VERIFY_SUSPECT().setValue("timeout", (long) intSetting(ConfigurationDefaults.clusterUdpVerifySuspectTimeout, 1500)));
        stack.add(new NAKACK2());
        // Zero-delay close of a departed member's connections, for the same reason as in the TCP
        // stack.
        stack.add(new UNICAST3().setValue("conn_close_timeout", 1L));
        stack.add(new STABLE());
        stack.add(gms(intSetting(ConfigurationDefaults.clusterUdpGmsJoinTimeout, 2000)));
        stack.add(new UFC());
        stack.add(new MFC());
        stack.add(new FRAG2().setValue("frag_size", intSetting(ConfigurationDefaults.clusterUdpFrag2FragSize, 60000)));
        return stack;
    }

    /**
     * Both stacks share this GMS setup, so joins, leaves and merges are ordered by
     * ClusterMembershipPolicy whichever transport is used.
     */
    private @NotNull GMS gms(final int joinTimeout) {
        final GMS gms = new GMS().setJoinTimeout(joinTimeout);
        gms.setValue("print_local_addr", false);
        gms.setMembershipChangePolicy(new ClusterMembershipPolicy());
        return gms;
    }

    /**
     * Connects this node to the cluster and waits until it is RUNNING.
     */
    public synchronized void start() throws Exception {
        // A second start while running returns without touching the channel.
        if (channel != null) {
            return;
        }
        // A shut-down executor rejects tasks, so a restart after stop needs a fresh one before any
        // view arrives.
        if (viewExecutor.isShutdown()) {
            viewExecutor = Executors.newSingleThreadExecutor(new ThreadFactoryBuilder().setDaemon(true).setNameFormat("cluster-view-%d").build());
        }
        // A disabled cluster still builds and connects a channel, only under a group name of its
        // own (see the connect below).
        if (!clusterContext.isEnabled()) {
            log.info("Clustering is disabled, node {} runs alone", messenger.getClusterName());
        }
        final ClusterView view = clusterContext.getView();
        final InetAddress bindAddress = InetAddress.getByName(view.getBindAddress());
        final JChannel newChannel = new JChannel(view.getTransportType() == ClusterView.TransportType.UDP
                ? udpStack(view, bindAddress) : tcpStack(view, bindAddress));
        // Must precede connect, since the channel creates its address on connect, and that address
        // is what carries this node's cluster id.
        newChannel.addAddressGenerator(addressGenerator);
        newChannel.setName(messenger.getClusterName());
        // Broadcasts are not delivered back to this node.
        newChannel.setDiscardOwnMessages(true);
        // Async dispatching lets incoming requests be answered later rather than only on the
        // thread that delivered them.
        final MessageDispatcher dispatcher = new MessageDispatcher(newChannel, messageHandler).asyncDispatching(true);
        dispatcher.setMembershipListener(new MembershipListener() {
            @Override
            public void viewAccepted(final View newView) {
                // Read before overwriting, so MergeTask gets the view being replaced.
                final View oldView = lastView;
                lastView = newView;
                log.info("Cluster view {}", newView);
                viewExecutor.execute(new MergeTask(oldView, newView, clusterStateService));
                if (newView instanceof MergeView && stateSynchronizer != null) {
                    // after a merge the states of the primary partition are taken over
                    viewExecutor.execute(stateSynchronizer::synchronizeState);
                }
            }
        });
        // Must precede connect so that requests and replies arriving right after joining find the
        // handler and the raw reply marshaller in place.
        messenger.initialize(messageHandler, dispatcher);
        // Assigned before connect and reset in the catch below, so a failed connect leaves the
        // node stopped and a later start can try again.
        channel = newChannel;
        try {
            if (clusterContext.isEnabled()) {
                // Every enabled node connects under the same group name, and that shared name is
                // how they find each other.
                newChannel.connect(messenger.getJGroupsClusterName());
            } else {
                // The name carries this node's id, say "cluster-node1", so no other node joins and
                // the node forms a view of itself alone.
                newChannel.connect(messenger.getJGroupsClusterName() + "-" + messenger.getClusterName());
            }
        } catch (final Exception e) {
            channel = null;
            newChannel.close();
            throw e;
        }
        messenger.start();
        if (metricRegistry != null) {
            ClusterTransportMetrics.registerMetrics(metricRegistry, newChannel.getProtocolStack().getTransport());
            Unicast3MetricsRegistrar.registerUnicast3Metrics(metricRegistry, newChannel.getProtocolStack().findProtocol(UNICAST3.class));
            // Only the UDP stack has UFC; for the TCP stack findProtocol returns null and the UFC
            // metrics are skipped.
            final UFC ufc = newChannel.getProtocolStack().findProtocol(UFC.class);
            if (ufc != null) {
                UfcMetricsRegistrar.registerUfcMetrics(metricRegistry, ufc);
            }
            // the dashboard's cluster node count: the members of this node's view
            metricRegistry.gauge(MetricNames.SECOND_INT_GAUGE.getName(), () -> () -> messenger.getMembers().size());
        }
        clusterContext.setStarted(true);
        // getLocalNodeId is the coordinator's id, so the join request goes out only when another
        // node coordinates the view; when this node is coordinator or there is no view, it is
        // skipped.
        if (messenger.getLocalNodeId() != null && !messenger.getClusterName().equals(messenger.getLocalNodeId())) {
            ClusterJoin.joinCluster(messageHandler, messenger);
        }
        // Blocks for at most one minute; a TimeoutException or the initialization's own failure
        // propagates out of start.
        clusterStateService.initialize().get(1, TimeUnit.MINUTES);
        log.info("Cluster node {} is {} in a view of {}", messenger.getClusterName(),
                clusterManager.getNodeState(messenger.getClusterName()), messenger.getMembers());
    }

    /**
     * Null when the cluster manager holds no state for this node's id.
     */
    public @Nullable ClusterNodeState getState() {
        return clusterManager.getNodeState(messenger.getClusterName());
    }

    /**
     * Announces the shutdown and leaves the cluster.
     */
    public synchronized void stop() {
        final JChannel current = channel;
        if (current == null) {
            return;
        }
        try {
            // Bounded at ten seconds; a failure or timeout is only logged, so leaving the cluster
            // goes ahead.
            clusterStateService.shutdown().get(10, TimeUnit.SECONDS);
        } catch (final Exception e) {
            log.debug("Shutdown announcement failed", e);
        }
        current.close();
        // Cleared after close so a later start runs again instead of returning early.
        channel = null;
        clusterContext.setStarted(false);
        messenger.stop();
        // Drops any view tasks still queued; the next start creates a new executor.
        viewExecutor.shutdownNow();
    }
}
