package app.clientevents;

import com.hivemq.extension.sdk.api.annotations.NotNull;

import request.ClusterMessage;

/**
 * Asks the owner of a client's bucket for the client's events in a time range (both ends
 * inclusive, in milliseconds).
 */
public class ClientEventsGetRequest implements ClusterMessage {

    public final @NotNull String clientId;
    public final long from;
    public final long until;

    public ClientEventsGetRequest(final @NotNull String clientId, final long from, final long until) {
        this.clientId = clientId;
        this.from = from;
        this.until = until;
    }

    @Override
    public @NotNull String getRequestType() {
        return "ClientEventsGetRequest";
    }
}
