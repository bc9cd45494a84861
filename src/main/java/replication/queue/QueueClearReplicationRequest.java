/*
 * Replicates the clearing of a client's queue, identified by client id, a shared flag and a
 * ClientRef for the queue. It carries no messages, topics or packet ids.
 */
package replication.queue;

import client.ClientRef;
import request.KeyedRequest;

import com.hivemq.extension.sdk.api.annotations.NotNull;

public class QueueClearReplicationRequest implements KeyedRequest{

    @NotNull
    private final String clientId;
    private final boolean shared;
    @NotNull
    private final ClientRef queue;

    public QueueClearReplicationRequest(
            @NotNull final String clientId,
            final boolean shared,
            @NotNull final ClientRef queue) {
        this.clientId = clientId;
        this.shared = shared;
        this.queue = queue;
    }

    @NotNull
    public String getClientId() {
        return clientId;
    }

    public boolean isShared() {
        return shared;
    }

    @NotNull
    public ClientRef getQueue() {
        return queue;
    }

    @NotNull
    @Override
    public String getRequestName() {
        // The request name is the client id, matching the other keyed requests in this package.
        return clientId;
    }

    @NotNull
    @Override
    public String getRequestType() {
        return "QueueClearReplicationRequest";
    }
}
