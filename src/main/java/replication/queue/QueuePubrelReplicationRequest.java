/*
 * Replicates a pubrel step for one client's queue by packet id, with an optional topic, a
 * ClientRef for the queue, and an optional retained flag, timestamp and sequence number. The
 * optional values use boxed Boolean and Long so that null can stand for absence. Readers must
 * check for null before unboxing, because unboxing null throws NullPointerException.
 */
package replication.queue;

import client.ClientRef;
import request.KeyedRequest;

import com.hivemq.extension.sdk.api.annotations.NotNull;
import com.hivemq.extension.sdk.api.annotations.Nullable;

public class QueuePubrelReplicationRequest implements KeyedRequest {

    @NotNull
    private final String clientId;
    private final int packetId;
    @Nullable
    private final String topic;
    @NotNull
    private final ClientRef queue;
    @Nullable
    private final Boolean retained;
    @Nullable
    private final Long timestamp;
    @Nullable
    private final Long sequenceNumber;

    public QueuePubrelReplicationRequest(
            @NotNull final String clientId,
            final int packetId,
            @Nullable final String topic,
            @NotNull final ClientRef queue,
            @Nullable final Boolean retained,
            @Nullable final Long timestamp,
            @Nullable final Long sequenceNumber) {
        this.clientId = clientId;
        this.packetId = packetId;
        this.topic = topic;
        this.queue = queue;
        this.retained = retained;
        // timestamp and sequenceNumber are both Long and sit next to each other in the
        // constructor, so swapping them compiles without error.
        this.timestamp = timestamp;
        this.sequenceNumber = sequenceNumber;
    }

    @NotNull
    public String getClientId() {
        return clientId;
    }

    public int getPacketId() {
        return packetId;
    }

    @Nullable
    public String getTopic() {
        return topic;
    }

    @NotNull
    public ClientRef getQueue() {
        return queue;
    }

    @Nullable
    public Boolean getRetained() {
        return retained;
    }

    @Nullable
    public Long getTimestamp() {
        return timestamp;
    }

    @Nullable
    public Long getSequenceNumber() {
        return sequenceNumber;
    }

    @NotNull
    @Override
    public String getRequestName() {
        return clientId;
    }

    @NotNull
    @Override
    public String getRequestType() {
        return "QueuePubrelReplicationRequest";
    }
}
