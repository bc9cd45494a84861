package session.request;

import com.hivemq.extension.sdk.api.annotations.NotNull;

import java.util.Set;

/**
 * The answer to a {@link MissingSessionsRequest}: the ids the node holds no session for. The set
 * is stored and returned as passed, not copied.
 */
public class MissingSessionsResponse {

    @NotNull
    private final Set<String> clientIds;

    public MissingSessionsResponse(@NotNull final Set<String> clientIds) {
        this.clientIds = clientIds;
    }

    public @NotNull Set<String> getClientIds() {
        return clientIds;
    }
}
