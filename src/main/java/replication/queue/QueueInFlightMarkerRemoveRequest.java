/*
 * Asks to remove one in-flight marker, given by markerId, for one client. Both ids are strings, so
 * the constructor order clientId then markerId must be kept; swapped arguments compile without
 * error.
 */
package replication.queue;

import request.KeyedRequest;

import com.hivemq.extension.sdk.api.annotations.NotNull;

public class QueueInFlightMarkerRemoveRequest implements KeyedRequest {

    @NotNull
    private final String clientId;
    @NotNull
    private final String markerId;

    public QueueInFlightMarkerRemoveRequest(@NotNull final String clientId, @NotNull final String markerId) {
        this.clientId = clientId;
        this.markerId = markerId;
    }

    @NotNull
    public String getClientId() {
        return clientId;
    }

    @NotNull
    public String getMarkerId() {
        return markerId;
    }

    @NotNull
    @Override
    public String getRequestName() {
        return clientId;
    }

    @NotNull
    @Override
    public String getRequestType() {
        return "QueueInFlightMarkerRemoveRequest";
    }
}
