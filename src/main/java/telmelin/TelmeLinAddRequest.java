package telmelin;

import com.hivemq.extension.sdk.api.annotations.NotNull;

import retained2.TelmeLin;

import request.AbstractSequencedRequest;

public class TelmeLinAddRequest extends AbstractSequencedRequest {

    private final @NotNull String topic;

    private final @NotNull TelmeLin message;

    /**
     * The sequence number goes to AbstractSequencedRequest before the fields are set.
     */
    public TelmeLinAddRequest(final @NotNull String topic,
                                     final @NotNull TelmeLin message,
                                     final long sequenceNumber) {
        super(sequenceNumber);
        this.topic = topic;
        this.message = message;
    }

    @Override
    public @NotNull String getRequestType() {
        return "TelmeLinAddRequest";
    }

    /**
     * Uses the topic as the name, the same as TelmeLinRemoveRequest, so adds and removes
     * for one topic share a request name.
     */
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
