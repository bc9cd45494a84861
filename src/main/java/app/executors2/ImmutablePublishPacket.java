package app.executors2;

import com.hivemq.extension.sdk.api.annotations.NotNull;
import publish.PublishMessage;

/**
 * A stored copy of a publish, registered with Kryo under its own id and written like every
 * stored publish (serialization.StoredPublishSerializer).
 */
public class ImmutablePublishPacket extends PublishMessage {

    public ImmutablePublishPacket(final @NotNull PublishMessage message) {
        super(message);
    }
}
