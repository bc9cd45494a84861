/*
 * A cluster message carrying a set of client IDs under a fixed type name; the getter returns the
 * same set instance passed in.
 */
package session.request;

import java.util.Set;

import request.ClusterMessage;

public class SessionsExistRequest implements ClusterMessage {

    private final Set<String> clientIds;

    public SessionsExistRequest(final Set<String> clientIds) {
        this.clientIds = clientIds;
    }

    public Set<String> getClientIds() {
        return clientIds;
    }

    @Override
    public String getRequestType() {
        return "SessionsExistRequest";
    }
}
