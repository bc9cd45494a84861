package app.mqtt.response;

import com.hivemq.extension.sdk.api.annotations.NotNull;

/**
 * Response of a node to a forwarded publish.
 */
public interface PublishResponse {

    @NotNull PublishAck getAck();
}
