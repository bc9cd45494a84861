package core;

import channel.ClientChannelRegistry;
import com.hivemq.bootstrap.ClientConnection;
import com.hivemq.extension.sdk.api.annotations.NotNull;
import com.hivemq.extension.sdk.api.annotations.Nullable;
import io.netty.channel.Channel;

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
