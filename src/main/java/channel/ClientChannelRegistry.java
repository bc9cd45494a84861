package channel;

import com.hivemq.bootstrap.ClientConnection;
import com.hivemq.extension.sdk.api.annotations.NotNull;
import com.hivemq.extension.sdk.api.annotations.Nullable;
import io.netty.channel.Channel;

import java.util.Map;
import java.util.Set;

/**
 * The clients connected to this node: their connection and channel by client id.
 */
public interface ClientChannelRegistry {

    /** The channel of a client connected to this node, or null. */
    @Nullable Channel getChannel(@NotNull String clientId);

    /** The connection of a client connected to this node, or null. */
    @Nullable ClientConnection getConnection(@NotNull String clientId);

    @NotNull Set<String> getConnectedClientIds();

    boolean isConnected(@NotNull String clientId);

    /** All connections by client id. */
    @NotNull Set<Map.Entry<String, ClientConnection>> entries();

    /** How many clients are connected to this node. */
    int getCount();
}
