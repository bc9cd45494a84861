/*
 * Holds a set of ClientInfo; the getter hands back the very set the constructor received, so
 * changes made to it stay visible.
 */
package clients;

import com.hivemq.extension.sdk.api.annotations.NotNull;

import java.util.Set;

public class ClientInfoCollection {

    private final @NotNull Set<ClientInfo> clientInfos;

    public ClientInfoCollection(final @NotNull Set<ClientInfo> clientInfos) {
        this.clientInfos = clientInfos;
    }

    public @NotNull Set<ClientInfo> getClientInfos() {
        return clientInfos;
    }
}
