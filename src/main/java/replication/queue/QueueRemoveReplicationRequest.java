/*
 * Replicates the removal of one entry from a client's queue by int packet id and topic, with a
 * ClientRef for the queue. It is the replication counterpart of QueueRemoveRequest, which carries
 * only a client id and packet id.
 */
package replication.queue;

import client.ClientRef;
import request.KeyedRequest;

import com.hivemq.extension.sdk.api.annotations.NotNull;

public class QueueRemoveReplicationRequest implements KeyedRequest {

    @NotNull
    private final String clientId;
    /**
     * The packet id is an int here, while QueueAddReplicationRequest stores it as a long.
     */
    private final int packetId;
    @NotNull
    private final String topic;
    @NotNull
    private final ClientRef queue;

    public QueueRemoveReplicationRequest(@NotNull final String clientId, final int packetId, @NotNull final String topic, @NotNull final ClientRef queue) {
        this.clientId = clientId;
        this.packetId = packetId;
        this.topic = topic;
        this.queue = queue;
    }

    @NotNull
    public String getClientId() {
        return clientId;
    }

    public int getPacketId() {
        return packetId;
    }

    @NotNull
    public String getTopic() {
        return topic;
    }

    @NotNull
    public ClientRef getQueue() {
        return queue;
    }

    @NotNull
    @Override
    public String getRequestName() {
        return clientId;
    }

    @NotNull
    @Override
    public String getRequestType() {
        return "QueueRemoveReplicationRequest";
    }
}
