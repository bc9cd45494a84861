/*
 * Wraps an immutable set of PersistedClient, with EMPTY as a shared instance that holds no
 * clients; because it is an ImmutableSet, the set cannot change after construction.
 */
package clients;

import com.google.common.collect.ImmutableSet;
import com.hivemq.extension.sdk.api.annotations.NotNull;

public class PersistedClients {

    public static final PersistedClients EMPTY =
            new PersistedClients(ImmutableSet.of());

    private final @NotNull ImmutableSet<PersistedClient> clients;

    public PersistedClients(final @NotNull ImmutableSet<PersistedClient> clients) {
        this.clients = clients;
    }

    public @NotNull ImmutableSet<PersistedClient> getClients() {
        return clients;
    }
}
