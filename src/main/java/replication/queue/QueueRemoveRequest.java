/*
 * Asks to remove one entry, given by an int packet id, from one client's queue. The request name
 * is the client id.
 */
package replication.queue;

import request.KeyedRequest;

import com.hivemq.extension.sdk.api.annotations.NotNull;

public class QueueRemoveRequest implements KeyedRequest {

    @NotNull
    private final String clientId;
    private final int packetId;

    public QueueRemoveRequest(@NotNull final String clientId, final int packetId) {
        this.clientId = clientId;
        this.packetId = packetId;
    }

    @NotNull
    public String getClientId() {
        return clientId;
    }

    public int getPacketId() {
        return packetId;
    }

    @NotNull
    @Override
    public String getRequestName() {
        return clientId;
    }

    @NotNull
    @Override
    public String getRequestType() {
        return "QueueRemoveRequest";
    }
}
