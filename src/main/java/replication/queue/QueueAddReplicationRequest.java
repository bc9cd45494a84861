/*
 * Replicates the addition of one PublishMessage to a client's queue. It carries the message with
 * its packet id, the connection entry, a ClientRef for the queue and a retained flag. Every field
 * is fixed at construction and read through getters, and the request name is the client id.
 */
package replication.queue;

import publish.PublishMessage;

import client.ClientRef;
import config2.ConnectionRegistry.ConnectionEntry;
import request.KeyedRequest;

import com.hivemq.extension.sdk.api.annotations.NotNull;

public class QueueAddReplicationRequest implements KeyedRequest {

    @NotNull
    private final String clientId;
    @NotNull
    private final PublishMessage message;
    /**
     * The packet id is a long here, while the pubrel and remove requests in this package hold
     * packet ids as int, so passing it between them narrows the value.
     */
    private final long packetId;
    @NotNull
    private final ConnectionEntry settings;
    @NotNull
    private final ClientRef queue;
    private final boolean retained;

    /**
     * The arguments are stored by reference without copies, so the message and connection entry
     * are shared with the caller.
     */
    public QueueAddReplicationRequest(
            @NotNull final String clientId,
            @NotNull final PublishMessage message,
            final long packetId,
            @NotNull final ConnectionEntry settings,
            @NotNull final ClientRef queue,
            final boolean retained) {
        this.clientId = clientId;
        this.message = message;
        this.packetId = packetId;
        this.settings = settings;
        this.queue = queue;
        this.retained = retained;
    }

    @NotNull
    @Override
    public String getRequestType() {
        return "QueueAddReplicationRequest";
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

    @NotNull
    public PublishMessage getMessage() {
        return message;
    }

    public long getPacketId() {
        return packetId;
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
