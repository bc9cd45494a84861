package chunk;

import com.hivemq.extension.sdk.api.annotations.NotNull;
import com.hivemq.extension.sdk.api.annotations.Nullable;

import java.util.Map;

/**
 * One chunk of a bucket's entries as a node hands it on when entries are fetched page by page:
 * the entries, whether the chunk was read from persisted state (for sessions: whether the chunk
 * holds connected clients), the key of the last entry (the cursor to continue from; for sessions
 * the node id) and the chunk's limit (for sessions: the session expiry).
 */
public class ClientState2<T> {

    private final @NotNull T entries;
    private final boolean persistent;
    private final @Nullable String clientId;
    private final int limit;

    public ClientState2(final @NotNull T entries, final boolean persistent, final @Nullable String clientId, final int limit) {
        this.entries = entries;
        this.persistent = persistent;
        this.clientId = clientId;
        this.limit = limit;
    }

    public @NotNull Object getRetainedMessages() {
        return entries;
    }

    @SuppressWarnings("rawtypes")
    public @NotNull Map getSessions() {
        return (Map) entries;
    }

    public boolean isPersistent() {
        return persistent;
    }

    public boolean isConnected() {
        return persistent;
    }

    public @Nullable String getClientId() {
        return clientId;
    }

    public @Nullable String getNodeId() {
        return clientId;
    }

    public int getLimit() {
        return limit;
    }

    public int getSessionExpiry() {
        return limit;
    }
}
