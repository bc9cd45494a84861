package telmelin;

import com.hivemq.extension.sdk.api.annotations.NotNull;

import client.ClientRef;

import retained2.TelmeLin;

import request.AbstractSequencedPayloadRequest;

/**
 * Like TelmeLinAddRequest, but it also hands a ClientRef to AbstractSequencedPayloadRequest
 * along with the sequence number.
 */
public class TelmeLinReplicateAddRequest extends AbstractSequencedPayloadRequest {

    private final @NotNull String topic;

    private final @NotNull TelmeLin message;

    /**
     * Argument order is topic, message, sequence, clientRef. That differs from
     * TelmeLinReplicateRemoveRequest.
     */
    public TelmeLinReplicateAddRequest(final @NotNull String topic,
                                              final @NotNull TelmeLin message,
                                              final long sequenceNumber,
                                              final @NotNull ClientRef clientRef) {
        super(sequenceNumber, clientRef);
        this.topic = topic;
        this.message = message;
    }

    @Override
    public @NotNull String getRequestType() {
        return "TelmeLinReplicateAddRequest";
    }

    @Override
    public @NotNull String getRequestName() {
        return topic;
    }

    public @NotNull String getTopic() {
        return topic;
    }

    public @NotNull TelmeLin getMessage() {
        return message;
    }
}
