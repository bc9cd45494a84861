package telmelin;

import request.ClusterMessage;

import com.hivemq.extension.sdk.api.annotations.NotNull;

/**
 * Implements ClusterMessage only, so unlike TelmeLinGetRequest it has no request name.
 */
public class TelmeLinDetailRequest implements ClusterMessage {

    private final @NotNull String topic;

    public TelmeLinDetailRequest(
            final @NotNull String topic) {
        this.topic = topic;
    }

    @Override
    public @NotNull String getRequestType() {
        return "TelmeLinDetailRequest";
    }

    public @NotNull String getTopic() {
        return topic;
    }
}
