package core;

import app.metrics2.MetricNames;
import channel.ClientChannelRegistry;
import com.codahale.metrics.MetricRegistry;
import com.hivemq.bootstrap.ClientConnection;
import com.hivemq.bootstrap.ClientState;
import com.hivemq.extension.sdk.api.annotations.NotNull;
import com.hivemq.extension.sdk.api.annotations.Nullable;
import io.netty.channel.Channel;

import javax.inject.Inject;
import javax.inject.Singleton;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The clients connected to this node, by client id. A connection is added when its client has
 * connected and removed when it disconnects; a client that connects again replaces its entry.
 */
@Singleton
public class ClientChannelRegistryImpl implements ClientChannelRegistry {

    private final @NotNull Map<String, ClientConnection> connections = new ConcurrentHashMap<>();

    /**
     * The gauges of this node's client channels by state, which e.g. the restore of a backup checks
     * before it starts.
     */
    @Inject
    void registerMetrics(final @NotNull MetricRegistry metricRegistry) {
        metricRegistry.gauge(MetricNames.CLIENT_CHANNEL_METRIC.getName(), () -> this::getCount);
        metricRegistry.gauge(MetricNames.CLIENT_CONNECTING_METRIC.getName(),
                () -> () -> count(ClientState.CONNECTING, ClientState.AUTHENTICATING));
        metricRegistry.gauge(MetricNames.CLIENT_CONNECTED_METRIC.getName(),
                () -> () -> count(ClientState.AUTHENTICATED, ClientState.CONNECTED));
        metricRegistry.gauge(MetricNames.CLIENT_DISCONNECTING_METRIC.getName(),
                () -> () -> count(ClientState.DISCONNECTING));
    }

    private long count(final @NotNull ClientState... states) {
        return connections.values().stream()
                .filter(connection -> Set.of(states).contains(connection.getClientState()))
                .count();
    }

    public void add(final @NotNull String clientId, final @NotNull ClientConnection connection) {
        connections.put(clientId, connection);
    }

    /**
     * Removes the entry only if it still holds this connection, so a stale disconnect does not
     * remove the connection that took over.
     */
    public void remove(final @NotNull String clientId, final @NotNull ClientConnection connection) {
        connections.remove(clientId, connection);
    }

    @Override
    public @Nullable Channel getChannel(final @NotNull String clientId) {
        final ClientConnection connection = connections.get(clientId);
        return connection == null ? null : connection.getChannel();
    }

    @Override
    public @Nullable ClientConnection getConnection(final @NotNull String clientId) {
        return connections.get(clientId);
    }

    @Override
    public @NotNull Set<String> getConnectedClientIds() {
        return Set.copyOf(connections.keySet());
    }

    @Override
    public boolean isConnected(final @NotNull String clientId) {
        return connections.containsKey(clientId);
    }

    @Override
    public @NotNull Set<Map.Entry<String, ClientConnection>> entries() {
        return connections.entrySet();
    }

    @Override
    public int getCount() {
        return connections.size();
    }
}
