package app.executors2;

import com.hivemq.extension.sdk.api.annotations.NotNull;
import com.hivemq.extension.sdk.api.annotations.Nullable;
import publish.PublishMessage;

/**
 * A publish as the packet codec (codec2.PublishPacketSerializer) writes and reads it: the publish
 * message with the codec's names for its fields.
 */
public class PublishPacket extends PublishMessage {

    public PublishPacket(final @NotNull PublishMessage message) {
        super(message);
    }

    public @Nullable byte[] payloadBytes() {
        return payload();
    }
}
