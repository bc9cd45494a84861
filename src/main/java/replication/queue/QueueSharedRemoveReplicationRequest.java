/*
 * Replicates a shared removal for one client by topic, with a ClientRef for the queue. It is the
 * replication counterpart of QueueSharedRemoveRequest, which carries only a client id and topic.
 */
package replication.queue;

import client.ClientRef;
import request.KeyedRequest;

import com.hivemq.extension.sdk.api.annotations.NotNull;

public class QueueSharedRemoveReplicationRequest implements KeyedRequest {

    @NotNull
    private final String clientId;
    @NotNull
    private final String topic;
    @NotNull
    private final ClientRef queue;

    /**
     * clientId and topic are adjacent strings, so swapped arguments compile without error.
     */
    public QueueSharedRemoveReplicationRequest(@NotNull final String clientId, @NotNull final String topic, @NotNull final ClientRef queue) {
        this.clientId = clientId;
        this.topic = topic;
        this.queue = queue;
    }

    @NotNull
    public String getClientId() {
        return clientId;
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
        return "QueueSharedRemoveReplicationRequest";
    }
}
