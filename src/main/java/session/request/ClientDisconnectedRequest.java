/*
 * An immutable keyed request recording a client disconnect: the client ID, a free-text reason, the
 * clean-start flag and a timestamp, keyed by the client ID.
 */
package session.request;

import com.hivemq.extension.sdk.api.annotations.NotNull;

import request.KeyedRequest;

public class ClientDisconnectedRequest implements KeyedRequest {

    private final String clientId;

    private final String reason;
    private final boolean cleanStart;
    private final long timestamp;

    /**
     * Every argument is stored as given without checks, so any null passed in comes back unchanged
     * from the matching getter.
     */
    public ClientDisconnectedRequest(final String clientId,
                                     final String reason,
                                     final boolean cleanStart,
                                     final long timestamp) {
        this.clientId = clientId;
        this.reason = reason;
        this.cleanStart = cleanStart;
        this.timestamp = timestamp;
    }

    @Override
    public String getRequestType() {
        return "ClientDisconnectedRequest";
    }

    public String getClientId() {
        return clientId;
    }

    public String getReason() {
        return reason;
    }

    public boolean isCleanStart() {
        return cleanStart;
    }

    public long getTimestamp() {
        return timestamp;
    }

    @Override
    public @NotNull String getRequestName() {
        return clientId;
    }
}
