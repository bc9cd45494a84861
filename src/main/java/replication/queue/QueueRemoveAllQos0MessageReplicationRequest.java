/*
 * Replication request that names a client, a shared flag and a ClientRef for the queue, with no
 * messages, topics or packet ids. Its type string is the class name.
 */
package replication.queue;

import client.ClientRef;
import request.KeyedRequest;

import com.hivemq.extension.sdk.api.annotations.NotNull;

public class QueueRemoveAllQos0MessageReplicationRequest implements KeyedRequest {

    @NotNull
    private final String clientId;
    private final boolean shared;
    @NotNull
    private final ClientRef queue;

    public QueueRemoveAllQos0MessageReplicationRequest(@NotNull String clientId, boolean shared, @NotNull ClientRef queue) {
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
        // The request name is the client id, the same as getClientId.
        return clientId;
    }

    @NotNull
    @Override
    public String getRequestType() {
        return "QueueRemoveAllQos0MessageReplicationRequest";
    }
}
