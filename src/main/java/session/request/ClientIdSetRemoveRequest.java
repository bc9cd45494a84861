package session.request;

import java.util.Set;

import request.ClusterMessage;

/**
 * Asks a node to remove the sessions of the given client ids. The set is kept as passed, not
 * copied.
 */
public class ClientIdSetRemoveRequest implements ClusterMessage {

    private final Set<String> clientIds;

    public ClientIdSetRemoveRequest(final Set<String> clientIds) {
        this.clientIds = clientIds;
    }

    public Set<String> getClientIds() {
        return clientIds;
    }

    @Override
    public String getRequestType() {
        return "ClientIdSetRemoveRequest";
    }
}
