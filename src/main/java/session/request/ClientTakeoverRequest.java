/*
 * A cluster message carrying a client ID and a TTL under a fixed type name. Unlike the keyed
 * requests it has no request name, and neither value is checked.
 */
package session.request;

import request.ClusterMessage;

public class ClientTakeoverRequest implements ClusterMessage {

    private final String clientId;

    private final long ttl;

    public ClientTakeoverRequest(final String clientId, final long ttl) {
        this.clientId = clientId;
        this.ttl = ttl;
    }

    @Override
    public String getRequestType() {
        return "ClientTakeoverRequest";
    }

    public String getClientId() {
        return clientId;
    }

    public long getTtl() {
        return ttl;
    }
}
