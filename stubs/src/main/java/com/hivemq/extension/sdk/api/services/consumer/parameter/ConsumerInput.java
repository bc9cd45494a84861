/*
 * Stand-in for the extension SDK type ConsumerInput (outside code that is not served), written from its
 * callers in this program: only the members they call or implement.
 */
package com.hivemq.extension.sdk.api.services.consumer.parameter;

import com.hivemq.extension.sdk.api.annotations.NotNull;
import com.hivemq.extension.sdk.api.packets.publish.PublishPacket;

/** Input of one {@code MessageConsumer.consume} call. */
public interface ConsumerInput {

    @NotNull PublishPacket getPublish();
}
