package app.mqtt.response;

import com.hivemq.extension.sdk.api.annotations.NotNull;

/**
 * Answer of a node to a forwarded publish.
 */
public enum PublishAck implements PublishResponse {
    DELIVERED,
    IN_PROGRESS,
    NOT_CONNECTED,
    FAILED;

    @Override
    public @NotNull PublishAck getAck() {
        return this;
    }
}
