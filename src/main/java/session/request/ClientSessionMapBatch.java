/*
 * Pairs an immutable map of sessions by client ID with an immutable list of client IDs.
 */
package session.request;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.hivemq.extension.sdk.api.annotations.NotNull;

import session.ClientSession;

public class ClientSessionMapBatch {

    @NotNull
    private final ImmutableMap<String, ClientSession> sessionsByClientId;

    /**
     * Nothing ties this list to the map's keys: the constructor takes them independently, so an ID
     * may appear in one and not the other, and the list may repeat IDs.
     */
    @NotNull
    private final ImmutableList<String> clientIds;

    public ClientSessionMapBatch(@NotNull final ImmutableMap<String, ClientSession> sessionsByClientId,
                                 @NotNull final ImmutableList<String> clientIds) {
        this.sessionsByClientId = sessionsByClientId;
        this.clientIds = clientIds;
    }

    public @NotNull ImmutableMap<String, ClientSession> getSessionsByClientId() {
        return sessionsByClientId;
    }

    public @NotNull ImmutableList<String> getClientIds() {
        return clientIds;
    }
}
