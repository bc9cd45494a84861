/*
 * Replicates a batch of messages added to a client's queue. It holds one lastPacketId for the
 * whole batch rather than one id per message, plus the connection entry, a ClientRef for the
 * queue, and shared and retained flags. The request name is the client id.
 */
package replication.queue;

import publish.PublishMessage;

import client.ClientRef;
import config2.ConnectionRegistry.ConnectionEntry;
import request.KeyedRequest;

import com.hivemq.extension.sdk.api.annotations.NotNull;

import java.util.List;

public class QueueBatchedAddReplicationRequest implements KeyedRequest {

    @NotNull
    private final String clientId;
    private final boolean shared;
    @NotNull
    private final List<PublishMessage> messages;
    /**
     * Only one packet id is kept for the batch. A reader cannot recover the id of each message
     * from this request alone.
     */
    private final long lastPacketId;
    @NotNull
    private final ConnectionEntry settings;
    @NotNull
    private final ClientRef queue;
    private final boolean retained;

    /**
     * shared and retained are both booleans, so passing them in the wrong positions compiles
     * without error.
     */
    public QueueBatchedAddReplicationRequest(
            @NotNull final String clientId,
            final boolean shared,
            @NotNull final List<PublishMessage> messages,
            final long lastPacketId,
            @NotNull final ConnectionEntry settings,
            @NotNull final ClientRef queue,
            final boolean retained) {
        this.shared = shared;
        this.clientId = clientId;
        this.messages = messages;
        this.lastPacketId = lastPacketId;
        this.settings = settings;
        this.queue = queue;
        this.retained = retained;
    }

    @NotNull
    @Override
    public String getRequestType() {
        return "QueueBatchedAddReplicationRequest";
    }

    @NotNull
    @Override
    public String getRequestName() {
        return clientId;
    }

    @NotNull
    public String getClientId() {
        return clientId;
    }

    public boolean isShared() {
        return shared;
    }

    @NotNull
    public List<PublishMessage> getMessages() {
        return messages;
    }

    public long getLastPacketId() {
        return lastPacketId;
    }

    @NotNull
    public ConnectionEntry getSettings() {
        return settings;
    }

    public boolean isRetained() {
        return retained;
    }

    @NotNull
    public ClientRef getQueue() {
        return queue;
    }
}
