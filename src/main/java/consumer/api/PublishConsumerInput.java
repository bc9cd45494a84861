/*
 * Wraps a queued publish message as consumer input, building one PublishPacketImpl in the
 * constructor. Both getters return that same packet object, and getPublish exposes it through the
 * narrower PublishPacket type.
 */
package consumer.api;

import com.hivemq.extension.sdk.api.annotations.NotNull;
import com.hivemq.extension.sdk.api.packets.publish.EnterprisePublishPacket;
import com.hivemq.extension.sdk.api.packets.publish.PublishPacket;
import com.hivemq.extension.sdk.api.services.consumer.parameter.ConsumerInput;

import packets.PublishPacketImpl;

import publish.PublishMessage;

public class PublishConsumerInput implements ConsumerInput {

    @NotNull
    private final EnterprisePublishPacket publish;

    public PublishConsumerInput(
            final @NotNull PublishMessage publishMessage) {

        this.publish = new PublishPacketImpl(publishMessage);
    }

    public @NotNull EnterprisePublishPacket getEnterprisePublish() {
        return publish;
    }

    @Override
    public @NotNull PublishPacket getPublish() {
        return getEnterprisePublish();
    }
}
