/*
 * Sequenced payload request that removes one topic: the sequence and ClientRef go to
 * AbstractSequencedPayloadRequest, and the topic serves as the request name. Arguments come in the
 * order sequence, clientRef, topic.
 */
package telmelin;

import com.hivemq.extension.sdk.api.annotations.NotNull;

import client.ClientRef;

import request.AbstractSequencedPayloadRequest;

public class TelmeLinReplicateRemoveRequest extends AbstractSequencedPayloadRequest {

    private final @NotNull String topic;

    public TelmeLinReplicateRemoveRequest(final long sequence, final @NotNull ClientRef clientRef, final @NotNull String topic) {
        super(sequence, clientRef);
        this.topic = topic;
    }

    @Override
    public @NotNull String getRequestType() {
        return "TelmeLinReplicateRemoveRequest";
    }

    public @NotNull String getTopic() {
        return topic;
    }

    @Override
    public @NotNull String getRequestName() {
        return topic;
    }

    /**
     * Alias for the inherited getPayload, typed as ClientRef.
     */
    public ClientRef getVectorClock() {
        return getPayload();
    }

    /**
     * Alias for the inherited getSequenceNumber; no separate timestamp is stored.
     */
    public long getTimestamp() {
        return getSequenceNumber();
    }
}
