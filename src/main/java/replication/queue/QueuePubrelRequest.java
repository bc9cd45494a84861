/*
 * Asks for a pubrel step on one client's queue by packet id. It can carry an optional retained
 * flag, timestamp and sequence number, the same optional values the replication variant holds.
 */
package replication.queue;

import request.KeyedRequest;

import com.hivemq.extension.sdk.api.annotations.NotNull;
import com.hivemq.extension.sdk.api.annotations.Nullable;

public class QueuePubrelRequest implements KeyedRequest {

    @NotNull
    private final String clientId;
    private final int packetId;
    @Nullable
    private final Boolean retained;
    @Nullable
    private final Long timestamp;
    @Nullable
    private final Long sequenceNumber;

    /**
     * In the short form, the three optional fields are set to null, so getRetained, getTimestamp
     * and getSequenceNumber all return null.
     */
    public QueuePubrelRequest(
            @NotNull final String clientId,
            final int packetId) {
        this.clientId = clientId;
        this.packetId = packetId;
        this.retained = null;
        this.timestamp = null;
        this.sequenceNumber = null;
    }

    /**
     * In the full form, any of the boxed values may be null. Unboxing them to boolean or long
     * without a check throws NullPointerException.
     */
    public QueuePubrelRequest(
            @NotNull final String clientId,
            final int packetId,
            @Nullable final Boolean retained,
            @Nullable final Long timestamp,
            @Nullable final Long sequenceNumber) {
        this.clientId = clientId;
        this.packetId = packetId;
        this.retained = retained;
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
        return "QueuePubrelRequest";
    }

}
