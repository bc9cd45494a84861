/*
 * A cluster message carrying a set of client IDs under a fixed type name; the set is stored
 * unchecked and returned as the same instance.
 */
package session.request;

import java.util.Set;

import request.ClusterMessage;

public class MissingSessionsRequest implements ClusterMessage {

    private final Set<String> clientIds;

    public MissingSessionsRequest(final Set<String> clientIds) {
        this.clientIds = clientIds;
    }

    public Set<String> getClientIds() {
        return clientIds;
    }

    @Override
    public String getRequestType() {
        return "MissingSessionsRequest";
    }
}
