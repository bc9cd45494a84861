package session.request;

import com.hivemq.extension.sdk.api.annotations.NotNull;

import java.util.Map;

import session.ClientSession;

/**
 * One node's page of client sessions by client id. The map is stored and returned as passed.
 */
public class ClientSessionPageResponse {

    private final @NotNull Map<@NotNull String, @NotNull ClientSession> sessions;

    public ClientSessionPageResponse(final @NotNull Map<@NotNull String, @NotNull ClientSession> sessions) {
        this.sessions = sessions;
    }

    public @NotNull Map<@NotNull String, @NotNull ClientSession> getSessions() {
        return sessions;
    }
}
