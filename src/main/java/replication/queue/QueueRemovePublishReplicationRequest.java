/*
 * Replicates the removal of one publish from a client's queue by topic, Qos, packet id and
 * timestamp, plus a shared flag and a ClientRef. Unlike the other requests here, it exposes its
 * data as public final fields without getters.
 */
package replication.queue;

import client.ClientRef;
import qos.Qos;
import request.KeyedRequest;

import com.hivemq.extension.sdk.api.annotations.NotNull;

public class QueueRemovePublishReplicationRequest implements KeyedRequest {

    @NotNull
    public final String clientId;
    public final boolean shared;
    @NotNull
    public final String topic;
    @NotNull
    public final Qos context;
    /**
     * packetId and timestamp are both long and sit next to each other in the constructor, so
     * swapping them compiles without error.
     */
    public final long packetId;
    public final long timestamp;
    @NotNull
    public final ClientRef queue;

    public QueueRemovePublishReplicationRequest(
            @NotNull final String clientId,
            final boolean shared,
            @NotNull final String topic,
            @NotNull final Qos context,
            final long packetId,
            final long timestamp,
            @NotNull final ClientRef queue) {
        this.clientId = clientId;
        this.shared = shared;
        this.topic = topic;
        this.context = context;
        this.packetId = packetId;
        this.timestamp = timestamp;
        this.queue = queue;
    }

    @NotNull
    @Override
    public String getRequestName() {
        return clientId;
    }

    @NotNull
    @Override
    public String getRequestType() {
        return "QueueRemovePublishReplicationRequest";
    }
}
