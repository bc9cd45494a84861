package sessionstore;

import com.hivemq.extension.sdk.api.annotations.NotNull;
import session.ClientSession;

import java.util.Map;
import java.util.Set;

/**
 * What leaving of a node changed in one bucket of the local session store: the ids of the sessions
 * that were removed and the sessions that were set disconnected, by client id.
 */
public class SessionSnapshot {

    private final @NotNull Set<String> removedClientIds;
    private final @NotNull Map<String, ClientSession> disconnectedSessions;

    public SessionSnapshot(final @NotNull Set<String> removedClientIds,
                           final @NotNull Map<String, ClientSession> disconnectedSessions) {
        this.removedClientIds = removedClientIds;
        this.disconnectedSessions = disconnectedSessions;
    }

    public @NotNull Set<String> getRemovedClientIds() {
        return removedClientIds;
    }

    public @NotNull Map<String, ClientSession> getDisconnectedSessions() {
        return disconnectedSessions;
    }
}
