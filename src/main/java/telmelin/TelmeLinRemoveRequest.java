/*
 * Sequenced request to remove one topic: the sequence goes to AbstractSequencedRequest, and the
 * topic doubles as the request name.
 */
package telmelin;

import com.google.common.base.Preconditions;
import com.hivemq.extension.sdk.api.annotations.NotNull;

import request.AbstractSequencedRequest;

public class TelmeLinRemoveRequest extends AbstractSequencedRequest {

    private final String topic;

    public TelmeLinRemoveRequest(final long sequence, final @NotNull String topic) {
        super(sequence);
        // Checked after super(sequence) because Java requires the superclass call first; a null
        // topic throws NullPointerException.
        Preconditions.checkNotNull(topic, "Topic must not be null");
        this.topic = topic;
    }

    @Override
    public String getRequestType() {
        return "TelmeLinRemoveRequest";
    }

    public String getTopic() {
        return topic;
    }

    @Override
    public @NotNull String getRequestName() {
        return topic;
    }
}
