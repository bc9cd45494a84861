/*
 * Read-only view of a PublishMessage for extensions: each getter reads straight from the wrapped
 * message, turning the QoS into its number and the payload into a buffer.
 */
package packets;

import com.hivemq.extension.sdk.api.annotations.NotNull;
import com.hivemq.extension.sdk.api.packets.publish.EnterprisePublishPacket;
import publish.PublishMessage;

import java.nio.ByteBuffer;
import java.util.Optional;

/**
 * A publish as an extension (for example a message consumer) sees it: read-only.
 */
public class PublishPacketImpl implements EnterprisePublishPacket {

    private final @NotNull PublishMessage publish;

    public PublishPacketImpl(final @NotNull PublishMessage publish) {
        this.publish = publish;
    }

    public @NotNull String getTopic() {
        return publish.getTopic();
    }

    public int getQos() {
        return publish.getQos().getQosNumber();
    }

    public boolean getRetain() {
        return publish.isRetain();
    }

    public @NotNull Optional<ByteBuffer> getPayload() {
        final byte[] payload = publish.getPayload();
        // A missing payload gives an empty Optional; otherwise the array is wrapped without
        // copying, so the buffer shares the message's bytes but cannot be written through.
        return payload == null ? Optional.empty() : Optional.of(ByteBuffer.wrap(payload).asReadOnlyBuffer());
    }

    public long getTimestamp() {
        return publish.getTimestamp();
    }
}
