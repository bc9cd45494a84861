/*
 * Wraps a set of client IDs and hands back that same set instance, so later changes to the passed
 * set show through the getter.
 */
package session.request;

import com.hivemq.extension.sdk.api.annotations.NotNull;

import java.util.Set;

public class ClientIdSet {

    @NotNull
    private final Set<String> clientIds;

    public ClientIdSet(@NotNull final Set<String> clientIds) {
        this.clientIds = clientIds;
    }

    public @NotNull Set<String> getClientIds() {
        return clientIds;
    }
}
